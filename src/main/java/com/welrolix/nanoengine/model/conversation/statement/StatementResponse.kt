/*
 * Holds one incoming conversation response: its text, type string, the request it answers, article
 * and feedback metadata, multi-answer items, tokens, actions and options. Options live in a
 * ResponseOptionsHandler, and persistentOptions and quickOptions read through it, so replacing
 * optionsHandler changes what both return. The text setter passes non-blank text through
 * LinkedArticleHandler. decode then runs the text fields through a StatementTokenizer, writing
 * each result back in place.
 */
package com.welrolix.nanoengine.model.conversation.statement

import androidx.annotation.StringDef
import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.LinkedArticleHandler
import com.welrolix.nanoengine.NRAction
import com.welrolix.nanoengine.StatementTokenizer
import com.welrolix.nanoengine.model.NRToken
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil

class StatementResponse : IncomingStatement {

    @JvmOverloads
    constructor(text: String = "", timestamp: Long = SystemUtil.generateTimestamp(), scope: StatementScope = StatementScope.NanoBotScope) : super(text, timestamp, scope)

    /**
     * Takes its scope from the given request and keeps a reference to that request.
     */
    constructor(text: String = "", statementRequest: StatementRequest) : super(text, statementRequest.scope) {
        this.statementRequest = statementRequest
    }

    constructor(text: String, scope: StatementScope) : super(text, scope)

    // Blank text is stored as empty, otherwise linked articles get updated
    override var text
        get() = super.text
        set(value) {
            // A blank value never reaches LinkedArticleHandler, and the handler's result, not the
            // raw value, is what the superclass stores.
            super.text = value.takeIf { it.isNotBlank() }?.let { LinkedArticleHandler.updateLinkedArticles(it) } ?: ""
        }

    companion object {
        const val Normal = "normal"
        const val Live = "live"
        const val MultiChoice = "multichoice"
        const val Carousel = "carousel"
        const val Error = "error"
        const val ContextDialog = "contextDialog"
        const val MissingEntities = "missingClientEntities"
        const val FeedbackResponse = "feedbackResponse"

        @Retention(AnnotationRetention.RUNTIME)
        @StringDef(Error, Normal, Live, MultiChoice, ContextDialog, Carousel, MissingEntities, FeedbackResponse)
        annotation class ResponseType
    }

    var responseType: String? = null
    var statement: String? = null
    var statementRequest: StatementRequest? = null

    /**
     * Fluent setter that returns this response so calls can be chained.
     */
    fun statementRequest(sRequest: StatementRequest) = this.apply {
        statementRequest = sRequest
    }

    var articleId: Long = 0L
    var feedbackMeta: FeedbackMeta? = null
    var articleMeta: ArticleMeta? = null
    var error: NRError? = null
    /**
     * Gson fills this list from the JSON key "multiAnswers" or, if that key is missing, from
     * "items".
     */
    @SerializedName(value = "multiAnswers", alternate = ["items"])
    var multiAnswers: ArrayList<MultiAnswerItem> = ArrayList()
    var missingEntities: ArrayList<String> = ArrayList()
    /**
     * Returns an empty list when the handler holds null.
     */
    var persistentOptions: List<QuickOption>
        get() = optionsHandler.persistentOptions ?: listOf()
        set(value) { optionsHandler.persistentOptions = value }

    val quickOptions
        get() = optionsHandler.quickOptions

    /**
     * False when no feedback metadata is present.
     */
    val feedbackEnabled
        get() = feedbackMeta?.isEnabled ?: false

    var tokens: Array<NRToken> = arrayOf()
    val actions = ArrayList<NRAction>()
    var optionsHandler: ResponseOptionsHandler = ResponseOptionsHandler()

    fun addAction(action: NRAction) {
        actions.add(action)
    }

    fun decode(statementTokenizer: StatementTokenizer) {

        // Assigning through the overridden setter passes the decoded text through the
        // linked-article update again.
        this.text = statementTokenizer.decode(text)
        statement = statementTokenizer.decode(statement)

        actions.forEach { action ->
            action.text = statementTokenizer.decode(action.text)
        }
        // Only quick options are decoded, and the step is skipped when the handler has none.
        optionsHandler.quickOptions?.forEach { option ->
            option.text = statementTokenizer.decode(option.text)
        }
        tokens.forEach { token ->
            token.token = statementTokenizer.decode(token.token)
        }
    }

    /**
     * True only when all four hold: blank text, no options, no multi-answers, and a null or empty
     * statement; actions and tokens do not count.
     */
    fun isEmpty() = text.isBlank()  && !optionsHandler.hasOptions() && multiAnswers.isEmpty() && statement.isNullOrEmpty()
}
