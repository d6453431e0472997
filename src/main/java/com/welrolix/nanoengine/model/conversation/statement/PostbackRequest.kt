/*
 * Builds a statement request that posts its text under the postback key. Setting the text also
 * derives the article id, while kind is set through a fluent setter.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.net.Uri
import com.welrolix.nanoengine.StatementTokenizer

internal class PostbackRequest : StatementRequest {

    var postbackArticleId: Long = 0
        private set

    var kind: String = "none"
        private set

    var postback: String = ""
        set(value) {
            // The id is recomputed only for non-blank text that differs from the current value, so
            // blank text keeps the previous id.
            value.takeIf { it.isNotBlank() && it != field }?.also {
                postbackArticleId = it.getArticleId()
            }
            field = value
        }

    constructor() : super()

    internal constructor(base: Uri) : super(base)

    fun kind(kind: String) = apply {
        this.kind = kind
    }

    fun postback(postbackText: String) = apply {
        this.postback = postbackText
    }

    override val postKey: String get() = "postback"

    override val postValue: String get() = postback

    /**
     * Returns itself unchanged, so the postback text is sent without tokenizing.
     */
    override fun encode(statementTokenizer: StatementTokenizer): StatementRequest {
        return this
    }
}
