/*
 * Exposes a bot conversation client that passes almost all of its state, including the account,
 * configuration provider, listener and conversation id, to a single ConversationEngine. A
 * conversation starts with initConversation, which first resolves a visitor token and then either
 * creates a conversation or reports the existing id. Statements, feedback and article calls go
 * through the engine's api, and postRequest stamps each request with the current base URI and
 * conversation id. destruct detaches the listener before it tears down the engine and the event
 * tracker.
 */
package com.welrolix.nanoengine.bot

import android.util.Log
import com.welrolix.nanoengine.model.ApprovalResponse
import com.welrolix.nanoengine.model.ArticleResponse
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.configuration.ChatConfigurationProvider
import com.welrolix.nanoengine.model.conversation.FeedbackRequest
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.PostbackRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.model.EventTrackerHandler
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.MutableLazy
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.ref.WeakReference

/**
 * BotChat
 * @property account BotAccount
 * @property configurationProvider ChatConfigurationProvider?
 * allows modular init/reset of a chat object.
 */

open class BotChat (account: BotAccount) {

    companion object {
        const val TAG_BotChat = "BotChat"
    }

    /**
     * Holds the shared state; the account, provider and listener properties below only delegate to
     * it.
     */
    private var engine: ConversationEngine = ConversationEngine(account)

    private val listener: BotChatListener? get() = engine.botChatListener

    /**
     * Built on first access from the account's tracking parameters; destruct releases it and sets
     * it to null.
     */
    var botEventTrackerHandler: EventTrackerHandler? by MutableLazy {
        BotEventTrackerHandler(account.getBaseTrackParams())
    }

    var account: BotAccount
        get() = engine.account
        set(account) { engine.account = account }

    val hasSession: Boolean
        get() = engine.hasSession

    var configurationProvider: ChatConfigurationProvider?
        get() = engine.configurationProvider
        set(provider) { engine.configurationProvider = provider }

    fun setBotChatListener(listener: BotChatListener?) {
        engine.botChatListener = listener
    }

    fun setEntitiesProvider(provider: EntitiesProvider?) {
        engine.entitiesProvider = provider
    }

    fun initConversation() {

        // A returned token replaces userId, which also refreshes the Cookie header before the
        // conversation is created; a null token leaves the current userId in place.
        getUserToken(account.userId) {
            it?.let { account.userId = it }

            // Creating a conversation only when no session exists avoids a second one, and
            // listeners still learn the current id.
            if (!hasSession) engine.createConversation(account.accountEntities)
            else listener?.conversationIdUpdated(engine.conversationId)
        }
    }

    fun getUserToken (token: String?, callback: (String?) -> Unit) {

        val api = engine.api
        WeakReference(this)
        api.getUserToken(token, object: OnDataResponse.Defaults<Map<String, Any?>>() {
            override fun onResponse(response: Response<Map<String, Any?>>) {
                // If the data is null or has no visitorToken key, the callback gets null.
                callback((response.data as Map<*, *>?)?.get("visitorToken") as String?)
            }

            override fun onError(error: NRError) {
                Log.e("userId", "$error")
                // On failure the caller's own token is passed back, so initConversation still goes
                // on with the current userId.
                callback(token)
            }
        })
    }

    fun postStatement(statement: StatementRequest, callback: OnStatementResponse? = null): Int {
        return engine.post(statement, callback)
    }

    fun report(reportType: String, apiName: String?, articleId: Long?, statement: String?) {
        // A null articleId is sent as 0.
        engine.api.reportChanneling(reportType, apiName, articleId ?: 0, statement)
    }

     fun getArticle(articleId: Long, completion: OnDataResponse<ArticleResponse>) {
         engine.api.getArticle(articleId.toString(), completion)
     }

    @Deprecated("ChannelingRequest is available please use postRequest instead.")
    fun getArticleChannels(articleId: Long, forPositiveFeedback: Boolean,
                                    completion: OnDataResponse<ChannelsList>) {
        engine.api.getChanneling(articleId.toString(), forPositiveFeedback, completion)
    }

    @Deprecated("This is an old feedback posting API. Please use BotChat.postRequest with FeedbackRequest instead or" +
            "use the other postFeedback method.")
    fun postFeedback(articleId: String, feedbackAction: String?, feedback: String?,
                     completion: OnDataResponse<Boolean> ) {
        engine.api.sendArticleFeedback(articleId, feedbackAction, feedback, completion)
    }

    fun postFeedback(completion: OnDataResponse<ApprovalResponse>, articleId: Long,
                             feedbackType: String, requestText: String? = null,
                              feedbackReason: String? = null, userFeedback: String? = null) {

        // The feedback carries an empty StatementResponse in the NanoBot scope; the optional texts
        // are set afterwards and may stay null.
        val request = FeedbackRequest(articleId, feedbackType, StatementResponse("",
                StatementScope.NanoBotScope))

        request.requestText = requestText
        request.userText = userFeedback
        request.reason = feedbackReason

        postRequest(request, completion)
    }

    fun requestTimedFeedback(completion: OnStatementResponse) {
        engine.api.createFeedbackResponse(account.info.id, completion)
    }

    fun <T>postRequest(request: StatementRequest, callback: OnDataResponse<T>? = null) {
        // The base URI and conversation id are read at call time, so the request uses the account
        // settings and engine id current at that moment.
        request.baseUri(account.baseUri.build()).conversationId(engine.conversationId)
        engine.api.postApi(request, callback)
    }

    fun getFAQs(): StatementResponse? {
        return configurationProvider?.getFAQs()
    }

    fun getWelcomeArticle(callback: OnStatementResponse) {
        // The account's welcome message takes precedence over the provider's welcome article id.
        val article = account.welcomeMessage
                ?: configurationProvider?.getWelcomeArticleId()

        // A null value or the None marker "0" answers at once with an empty StatementResponse and
        // posts nothing.
        if (article == null || article == BotAccount.None) {
            callback.onResponse(StatementResponse())
            return
        }

        val request = PostbackRequest().apply {
            // For example, article id 123 sends the postback "NEW_MESSAGE:123".
            postback("NEW_MESSAGE:$article")
        }
        postStatement(request, callback)
    }

    fun destruct() {
        Log.d(TAG_BotChat, ":destruct")
        // Clearing the listener first means engine teardown has no listener to call.
        setBotChatListener(null)
        engine.destruct()
        botEventTrackerHandler?.release()
        botEventTrackerHandler = null
    }

    fun onConfigurationUpdated() {
        configurationProvider?.apply {
            // Does nothing when the provider or the tracker is null; otherwise the tracker gets
            // the provider's current sampling level.
            botEventTrackerHandler?.onSamplingLevelChanged(getEventTrackingSamplingLevel())
        }
    }
}
