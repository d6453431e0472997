/*
 * Adapts a BotChat session to the BaseChatHandler event interface. Outgoing statements go to
 * botChat through post or postRequest. Replies come back through internalListener, which records
 * them in statementTrace, hands them to feedbackHandler and forwards them to the listener as
 * message or error events. feedbackHandler uses the same BotChat: it sends its timed feedback
 * request only while a session exists, and both post and that request first cancel pending
 * feedback. Setting configurationProvider pushes the new settings into both feedbackHandler and
 * botChat through onConfigurationUpdate.
 */
package com.welrolix.convesationui.bot

import android.util.Log
import com.garrilio.core.AccountEvent
import com.garrilio.core.ErrorEvent
import com.garrilio.core.MessageEvent
import com.garrilio.core.StatusEvent
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.handlers.BaseChatHandler
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.BotChat
import com.welrolix.nanoengine.bot.BotChatListener
import com.welrolix.nanoengine.model.ArticleResponse
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.configuration.ChatConfigurationProvider
import com.welrolix.nanoengine.model.configuration.FeedbackFtr
import com.welrolix.nanoengine.model.conversation.statement.ArticleRequest
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementFactory
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.EventTrackerHandler
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type

class BotChatHandler(account: BotAccount):BaseChatHandler() {

    private var botChat: BotChat = BotChat(account = account)
    /**
     * When botChat has no session, a timed feedback request is dropped. Otherwise onPost cancels
     * any pending feedback before botChat is asked for it.
     */
    private val feedbackHandler =
        FeedbackHandler().apply {
            requestFeedbackResponse = { onResponse ->
                botChat.takeIf { it.hasSession }?.let {
                    onPost { it.requestTimedFeedback(onResponse) }
                }
            }
            // Events raised by the feedback handler come back through this class's handleEvent.
            listener = this@BotChatHandler
        }

    private var internalListener: BotChatListener =
        object : BotChatListener {
            // A new conversation id is reported as the created state, then the started state, in
            // that order, followed by an AccountEvent for the bot account.
            override fun conversationIdUpdated(conversationId: String) {
                passStateEvent("created")
                passStateEvent("started")
                passEvent(AccountEvent(botChat.account))
            }

            override fun onResponse(response: StatementResponse) {
                // A response fails when it is empty or carries an error. If it has no error
                // object, an NRError with code statement_error is built from the originating
                // request.
                if (response.isEmpty() || response.error != null) {

                    val error = response.error ?: NRError("statement_error",
                        "empty_response_error", response.statementRequest)

                    listener?.handleEvent("error", ErrorEvent(error))
                } else {

                    // An article id of 0 counts as absent and is not traced.
                    response.articleId?.takeIf { it != 0L }?.run {
                        statementTrace.traceArticleId(this)
                    }

                    // a new, non blank statement starts a new trace
                    response.statement
                        ?.takeIf { statement -> statement.isNotBlank() && statement != statementTrace.startingStatement }?.run {
                            // Example: if the trace began with "hi" and a reply carries "hi"
                            // again, the trace continues. A different non-blank statement restarts
                            // it and adds the request first, so the request comes before its
                            // response.
                            statementTrace.startTrace()
                            response.statementRequest?.let { statementTrace.addTrace(it) }
                        }

                    // Every successful response is traced, whether or not it started a new trace.
                    statementTrace.addTrace(response)

                    feedbackHandler.onResponse(response)

                    listener?.let {
                        // The response is stamped with this handler's scope only when a listener
                        // exists, just before delivery.
                        response.scope = scope
                        it.handleEvent("message", MessageEvent(response))
                    }
                }
            }

            override fun onError(error: NRError) {
                listener?.handleEvent("error", ErrorEvent(error))
            }
        }

    init {
        // botChat reports conversation ids, responses and errors only to internalListener.
        botChat.setBotChatListener(internalListener)
    }

    override var eventTracker: EventTrackerHandler?
        get() = botChat.botEventTrackerHandler
        set(tracker) {
            botChat.botEventTrackerHandler = tracker
        }

    val account get() = botChat.account

    override var configurationProvider: ChatConfigurationProvider?
        get() = botChat.configurationProvider
        set(provider) {
            botChat.configurationProvider = provider
            onConfigurationUpdate()
        }

    override val isLiveChat get() = false

    /**
     * A started chat still counts as inactive until botChat holds a session.
     */
    override val isActive get() = super.isActive && botChat.hasSession

    /**
     * Keeps the statement that began the current exchange and the article id it led to, read back
     * through tracedStatement and tracedArticleId.
     */
    private var statementTrace = StatementTrace()

    @Suppress("unused")
    val tracedArticleId: Long get() = statementTrace.tracedArticleId

    @Suppress("unused")
    val tracedStatement: String?
        get() = statementTrace.startingStatement

    /**
     * accountInfo is not read. The created and started events follow later, when internalListener
     * receives the conversation id.
     */
    override fun startChat(accountInfo: AccountInfo?) {
        chatStarted = true
        botChat.initConversation()
    }

    /**
     * Ending only clears chatStarted and emits the ended state. botChat itself is released in
     * destruct.
     */
    override fun endChat(forceClose:Boolean) {
        chatStarted = false
        passStateEvent("ended")
    }

    /**
     * The base teardown runs first, then the feedback handler and the bot chat are released.
     */
    override fun destruct() {
        super.destruct()
        Log.d(TAG_BotChatHandler, ":destruct")
        feedbackHandler.destruct()
        botChat.destruct()
    }

    /**
     * Pausing cancels any pending timed feedback request.
     */
    override fun onPause() {
        super.onPause()
        feedbackHandler.cancel()
    }

    override val scope get() = StatementScope.NanoBotScope

    /**
     * Message events, including those from feedbackHandler, skip the base handling and go straight
     * to the listener. All other events use BaseChatHandler.
     */
    override fun handleEvent(name: String, event: Event) {

        if (name == "message")
            listener?.handleEvent("message", event)
        else super.handleEvent(name, event)
    }

    fun report(reportType: String, apiName: String?, articleId: Long?, statement: String?) {
        botChat.report(reportType, apiName, articleId, statement)
    }

    @Deprecated("Not in use. postRequest(ChannelingRequest) should be used instead.")
    fun getArticle(articleId: Long, completion: OnDataResponse<ArticleResponse>) {
        botChat.getArticle(articleId, ResponseCompletion("article_error", ArticleResponse::class.java,completion))
    }

    @Deprecated("Not in use. postRequest(ChannelingRequest) should be used instead.")
    fun getArticleChannels(articleId: Long, forPositiveFeedback: Boolean, completion: OnDataResponse<ChannelsList>) {
        botChat.getArticleChannels(articleId, forPositiveFeedback, ResponseCompletion("article_error", ChannelsList::class.java, completion))
    }

    /**
     * Wraps a caller's callback so that every failure reaches it as an NRError coded erCode. clazz
     * supplies the type reported by getType.
     */
    inner class ResponseCompletion<T> (val erCode:String, private val clazz: Class<*>,
                                       private val completion: OnDataResponse<T>?):OnDataResponse<T> {

        override fun getType(): Type {
            return clazz
        }

        /**
         * Example: an incoming error with code timeout and erCode article_error is changed in
         * place to code article_error with reason timeout. A null error yields a new NRError coded
         * article_error with reason empty_response_error.
         */
        private fun getError(error:NRError?):NRError {

            error?.apply {
                reason = errorCode
                errorCode = erCode
            }

            return error ?: NRError(erCode, "empty_response_error",
                "data is missing from response")
        }

        override fun onError(error: NRError) {
            completion?.onError(getError(error))
        }

        override fun onResponse(response: Response<T>) {

            // A response that carries data but also an error is treated as a failure.
            if ( response.data != null && response.error == null)
                    completion?.onResponse(response)
            else completion?.onError(getError(response.error))

        }
    }

    private fun onPost(postFun: () -> Unit) {
        feedbackHandler.cancel()
        postFun()
    }

    @Suppress("UNUSED")
    override fun post(message: ChatStatement) {

        // Any pending feedback is cancelled before a user statement goes out.
        feedbackHandler.cancel()

        (message as? ArticleRequest)?.apply {
            // Article requests update the traced article id before the statement itself is traced.
            statementTrace.traceArticleId(articleId)
        }

        statementTrace.addTrace(message)

        // The outgoing request takes this handler's NanoBotScope.
        val request = StatementFactory.create(message).apply { scope = this@BotChatHandler.scope }

        val reqId = botChat.postStatement(request)

        // The statement_status event links the message's sId with the request id returned by
        // botChat.
        listener?.handleEvent("statement_status", StatusEvent(
            message.sId, reqId, request)
        )
    }

    fun <T>postRequest(request:StatementRequest, callback:OnDataResponse<T>? = null) {

        // A callback that is an OnStatementResponse goes through postStatement. Any other
        // callback, including null, falls back to postRequest, as does a postStatement call that
        // returns no id.
        val reqId:Int? =(callback as? OnStatementResponse)?.let {
            botChat.postStatement(request, it)
        }

        if (reqId == null)
            botChat.postRequest(request, callback)
    }

    override fun setListener(listener: EventListener?) {
        listener(listener)
    }

    /**
     * The built-in default for the feature applies unless the configuration provider overrides it.
     * With no provider, the default stands.
     */
    override fun isEnabled(featureName: String): Boolean {
        val enabled = UiConfigurations.FeaturesDefaults.isEnabled(featureName)
        return configurationProvider?.isEnabled(featureName, enabled) ?: enabled
    }

    fun setEntitiesProvider(provider: EntitiesProvider?) {
        botChat.setEntitiesProvider(provider)
    }

    fun updateArticleId(articleId: Long) {
        statementTrace.tracedArticleId = articleId
    }

    fun registerFeedback(articleId: Long, feedbackType: String) {
        feedbackHandler.registerFeedback(articleId, feedbackType)
    }

    fun getRegisteredFeedback(articleId: Long): String? {
        return feedbackHandler.getRegisteredFeedback(articleId)
    }

    fun getFAQs() = botChat.getFAQs()

    fun getWelcomeArticle(callback: OnStatementResponse) {
        botChat.getWelcomeArticle(callback)
    }

    /**
     * With no provider or no feedbackConfig, a default FeedbackFtr supplies the configuration.
     */
    fun getFeedbackConfig(): FeedbackConfiguration = configurationProvider?.feedbackConfig.let { it ?: FeedbackFtr() }.feedbackConfig

    /**
     * Runs whenever configurationProvider is set, so the feedback settings and botChat follow the
     * current provider.
     */
    fun onConfigurationUpdate() {
        feedbackHandler.feedbackConfig = configurationProvider?.feedbackConfig
        botChat.onConfigurationUpdated()
    }

    companion object {
        const val TAG_BotChatHandler = "BotChatHandler"
    }
}
