/*
 * Requests a single article by appending its id as the articleId query parameter.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.net.Uri

class ArticleRequest(val articleId: Long) : StatementRequest() {

    override fun buildUri(): Uri.Builder {
        return super.buildUri().appendQueryParameter("articleId", articleId.toString())
    }

}
