/*
 * UI provider for articles with no override factory. It holds a quick-option provider and a
 * nullable ArticleUIConfig built from the given Context.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import com.welrolix.convesationui.views.ArticleUIConfig

class ArticleUIProvider(context: Context): UIProvider<Unit, Unit, Unit>() {

    val channelsUIProvider: QuickOptionUIProvider = QuickOptionUIProvider()

    override var overrideFactory: Unit = Unit

    var articleUIConfig: ArticleUIConfig? = ArticleUIConfig(context)
}
