/*
 * Builds a feedback tracking request for an article, keeping every field as a string entry in the
 * inherited queries map. The init block replaces queries with a fresh map that holds only src. It
 * then sets articleId, type, the text of the original statement taken from statementResponse, and
 * encodedPath.
 */
package com.welrolix.nanoengine.model.conversation

import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

class FeedbackRequest(articleId: Long, type: String, val statementResponse: StatementResponse): StatementRequest() {

    /**
     * Reads back 0 when there is no articleId entry.
     */
    var articleId: Long
        get() = (queries["articleId"] as? String)?.toLong() ?: 0
        set(value) { queries["articleId"] = "$value" }

    var type: String
        get() = queries["feedbackType"] as? String ?: TypeNone
        set(value) { queries["feedbackType"] = value }

    var reason: String?
        get() = queries["feedbackReason"] as? String
        set(value) { value?.apply { queries["feedbackReason"] = this } }

    var userText: String?
        get() = queries["feedbackText"] as? String
        set(value) { value?.apply { queries["feedbackText"] = this } }

    var requestText: String?
        get() = queries["text"] as? String
        set(value) { value?.apply {  queries["text"] = this } }

    var prevEventId: String?
        get()  = queries["prevEventId"] as? String
        set(prevId) { prevId?.apply { queries["prevEventId"] = this }  }

    var kb: String
        get() = queries["kb"] as? String ?: "MISSING"
        set(value) { queries["kb"] = value }

    init {
        // This must run before the setters, because each setter writes into queries; replacing the
        // map later would drop articleId, type and text.
        queries = hashMapOf("src" to "Bot")

        this.articleId = articleId
        this.type = type
        // If statementResponse has no statementRequest, the nullable setter writes nothing and no
        // text entry is made.
        requestText = statementResponse.statementRequest?.text
        encodedPath = "api/analytics/v1/track/feedback"
    }

    companion object {
        const val TypeNone = "none"
        const val TypePositive = "positive"
        const val TypeNegative = "negative"
        const val ReasonWrongContent = "wrongContent"
        const val ReasonWrongAnswer = "wrongAnswer"
    }
}
