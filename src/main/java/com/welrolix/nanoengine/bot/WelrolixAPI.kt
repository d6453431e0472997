/*
 * Builds the bot server's request addresses and sends them: most methods start from the account's
 * base URI builder, add a path and query parameters, and hand the builder to fetch, which makes an
 * HTTP request with the account's headers for DataManager. Statement-family requests build their
 * own URI and go through postApi, which first stamps the account's referrer. setAccount swaps the
 * account that later calls read, but createConversationSession uses the account passed to it.
 * ApiFactory builds requests or addresses without sending them.
 */
package com.welrolix.nanoengine.bot

import android.net.Uri
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.model.ArticleResponse
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.NRChannel
import com.welrolix.nanoengine.model.conversation.ChannelingRequest
import com.welrolix.nanoengine.model.conversation.CreateConversationResponse
import com.welrolix.nanoengine.model.conversation.FeedbackRequest
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.model.deserializers.ConfigurationDeserializer
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.prepareHttpRequest

/**
 * The bot server's client: every call is a GET under the account's base address
 * ([BotAccount.baseUri]), sent with the account's headers through [DataManager].
 */
class WelrolixAPI(private var account: BotAccount) {

    fun setAccount(account: BotAccount) {
        this.account = account
    }

    /**
     * Creates a conversation for the account's knowledge base; the answer holds its id.
     */
    fun createConversationSession(account: BotAccount, isTextOnly: Boolean, accountEntities: AccountEntities?,
                                  callback: OnDataResponse<CreateConversationResponse>) {
        // Null optional values are left out of the query by appendOptional, while textOnly is
        // always sent as "true" or "false".
        val builder = account.baseUri.appendEncodedPath("api/conversation/v1/create")
                .appendOptional("kb", account.knowledgeBase)
                .appendOptional("context", account.context)
                .appendQueryParameter("textOnly", isTextOnly.toString())
                .appendOptional(BotAccount.MissingEntities, accountEntities?.joinToString(BotAccount.MissingEntities))
                .appendOptional(BotAccount.InitializationEntities, accountEntities?.joinToString(BotAccount.InitializationEntities))
        fetch(builder, callback)
    }

    /**
     * Asks for the visitor token; a known token is sent, so the server can keep it.
     */
    fun getUserToken(token: String?, callback: OnDataResponse<Map<String, Any?>>) {
        fetch(account.baseUri.appendEncodedPath("api/visitor/v1/token").appendOptional("token", token), callback)
    }

    /**
     * The configuration is read with [ConfigurationDeserializer].
     */
    fun fetchConfiguration(callback: OnDataResponse<NRConfiguration>) {
        val builder = account.baseUri.appendEncodedPath("api/configuration/v1/get")
                .appendOptional("kb", account.knowledgeBase)
                .appendOptional("context", account.context)
        // The wrapper delegates every callback member to the caller's callback and overrides only
        // getTypeAdapter, so ConfigurationDeserializer parses the response and the caller still
        // gets the result.
        fetch(builder, object : OnDataResponse<NRConfiguration> by callback {
            override fun getTypeAdapter(): Any = ConfigurationDeserializer()
        })
    }

    /**
     * Sends a statement family request (statement, postback, feedback, channeling ...) by its own
     * [StatementRequest.buildUri].
     */
    fun <T> postApi(request: StatementRequest, callback: OnDataResponse<T>?) {
        // The referrer is set on the request before its URI is built on the next line.
        request.referer(account.referrer)
        fetch(request.buildUri(), callback)
    }

    fun getArticle(articleId: String, callback: OnDataResponse<ArticleResponse>) {
        val builder = account.baseUri.appendEncodedPath("api/kb/v1/article")
                .appendOptional("kb", account.knowledgeBase)
                .appendQueryParameter("articleId", articleId)
        fetch(builder, callback)
    }

    fun getChanneling(articleId: String, forPositiveFeedback: Boolean, callback: OnDataResponse<ChannelsList>) {
        // An article id that is not a number, such as "abc", becomes 0 instead of throwing.
        val request = ChannelingRequest(account, articleId.toLongOrNull() ?: 0).apply {
            // true sets the client state to PositiveFeedback, false to NegativeFeedback.
            clientState = if (forPositiveFeedback) ChannelingRequest.PositiveFeedback else ChannelingRequest.NegativeFeedback
        }
        // The request gets the account's base address and current conversation id before postApi
        // sends it.
        postApi(request.baseUri(account.baseUri.build()).conversationId(account.info.id), callback)
    }

    fun sendArticleFeedback(articleId: String, feedbackAction: String?, feedback: String?, callback: OnDataResponse<Boolean>) {
        // A null feedbackAction is sent as FeedbackRequest.TypeNone, and a new empty
        // StatementResponse is passed in.
        val request = FeedbackRequest(articleId.toLongOrNull() ?: 0, feedbackAction ?: FeedbackRequest.TypeNone, StatementResponse()).apply {
            userText = feedback
            // kb is set only when the account has a knowledge base; otherwise the request keeps
            // its own value.
            account.knowledgeBase?.let { kb = it }
        }
        postApi(request.baseUri(account.baseUri.build()).conversationId(account.info.id), callback)
    }

    /**
     * Tells the server which channel the user took; nothing waits for the answer.
     */
    fun reportChanneling(reportType: String, apiName: String?, articleId: Long, statement: String?) {
        val builder = account.baseUri.appendEncodedPath("api/analytics/v1/track/channeling")
                .appendOptional("kb", account.knowledgeBase)
                .appendQueryParameter("channelType", reportType)
                .appendOptional("apiName", apiName)
                .appendQueryParameter("articleId", articleId.toString())
                .appendOptional("text", statement)
                .appendQueryParameter("id", account.info.id)
        // With a null callback, fetch puts in an OnDataResponse.Defaults object, so no caller is
        // told the outcome.
        fetch<Any>(builder, null)
    }

    /**
     * Asks the server for the timed feedback request of the conversation.
     */
    fun createFeedbackResponse(conversationId: String, callback: OnStatementResponse) {
        // Uses the conversationId parameter, not the account's stored id.
        val request = StatementRequest(account.baseUri.build()).conversationId(conversationId)
        // Replaces the request's encoded path with the feedback endpoint before postApi adds the
        // referrer and sends it.
        request.encodedPath = "api/conversation/v1/feedback"
        postApi(request, callback)
    }

    /**
     * A null callback is replaced by an empty OnDataResponse.Defaults, so fetchData always
     * receives a callback.
     */
    private fun <T> fetch(builder: Uri.Builder, callback: OnDataResponse<T>?) {
        DataManager.instance.fetchData(builder.prepareHttpRequest(account.httpHeaders),
                callback ?: object : OnDataResponse.Defaults<Any>() {})
    }

    /**
     * Reads only the account passed to each method, never a WelrolixAPI instance's account.
     */
    object ApiFactory {

        /**
         * Suggestions for the typed phrase, matched against the knowledge base's articles.
         */
        @JvmStatic
        fun autocompleteRequest(account: BotAccount, phrase: String, maxResults: Int): HttpRequest =
                account.baseUri.appendEncodedPath("api/kb/v1/autocomplete")
                        .appendOptional("kb", account.knowledgeBase)
                        .appendQueryParameter("text", phrase)
                        .appendQueryParameter("max", maxResults.toString())
                        .prepareHttpRequest(account.httpHeaders)

        /**
         * The address of the ticket form page of a channel, for the web view.
         */
        @JvmStatic
        fun createFormApi(account: BotAccount, channel: NRChannel, articleId: Long, statement: String?): String =
                account.baseUri.appendEncodedPath("api/channeling/v1/form")
                        .appendOptional("kb", account.knowledgeBase)
                        .appendOptional("form", channel.contactForms)
                        .appendQueryParameter("articleId", articleId.toString())
                        .appendOptional("text", statement)
                        .appendQueryParameter("id", account.info.id)
                        .build().toString()
    }
}

/**
 * Adds the parameter only for a non-null value and returns the same builder either way, so calls
 * can chain.
 */
private fun Uri.Builder.appendOptional(key: String, value: String?): Uri.Builder =
        value?.let { appendQueryParameter(key, it) } ?: this
