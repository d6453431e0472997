/*
 * Builds a channeling request for a bot account and article. Every field is kept as a string entry
 * in the inherited queries map, so the properties below are only typed views over that map. The
 * init block fills account, kb, articleId and context from the constructor arguments and sets
 * encodedPath.
 */
package com.welrolix.nanoengine.model.conversation

import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import kotlin.annotation.AnnotationRetention

class ChannelingRequest(botAccount: BotAccount, articleId: Long) : StatementRequest() {

    var kb: String
        get() = queries["kb"] as? String ?: "MISSING"
        set(value) { queries["kb"] = value }

    var account: String
        get() = queries["account"] as? String ?: "MISSING"
        set(value) { queries["account"] = value }

    /**
     * Stored as a string, so 42 becomes "42" and reads back as 42; a stored value that is not
     * numeric makes toLong throw.
     */
    var articleId: Long?
        get() = (queries["articleId"] as? String)?.toLong()
        set(value) { value?.apply { queries["articleId"] = "$this" } }

    /**
     * Setting null skips the write, so any earlier value stays in the map; the other nullable
     * properties behave the same way.
     */
    var clientState: String?
        get() = queries["clientState"] as? String
        set(value) { value?.apply { queries["clientState"] = this } }

    var requestText: String?
        get() = queries["text"] as? String
        set(value) { value?.apply {  queries["text"] = this } }

    var context: String?
        get() = queries["context"] as? String
        set(value) { value?.apply {  queries["context"] = this } }

    init {
        // A bot account with no account or knowledge base still gets an entry, holding "MISSING".
        account = botAccount.account?:"MISSING"
        kb = botAccount.knowledgeBase?:"MISSING"
        this.articleId = articleId
        context = botAccount.context
        encodedPath = "api/channeling/v1/get"
    }

    companion object {
        const val None = "none"

        @Retention(AnnotationRetention.RUNTIME)
        annotation class ClientState
        const val ChatAvailable = "chatAvailable"
        const val ChatUnavailable = "chatUnavailable"
        const val PositiveFeedback = "positiveFeedback"
        const val NegativeFeedback = "negativeFeedback"
    }
}
