/*
 * Wraps either an Article or an NRError in the shared DataStructure result type, and either
 * argument may be null.
 */
package com.welrolix.convesationui.views.autocomplete

import com.welrolix.convesationui.structure.elements.Article
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class ArticleResult(article: Article?, error: NRError?) : DataStructure<Article>(article, error)
