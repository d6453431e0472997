/*
 * Sends chat statements to a bot backend through WelrolixAPI and routes each reply or error to the
 * request's callback or to a weakly held listener. A statement is time-stamped and token-encoded,
 * and it is posted only while the account session has an id. Its reply is then decoded. If the
 * reply lists missing entities and an entities provider is set, the provider supplies them and the
 * statement is sent again. Reply text holding a "{{method(args)}}" signature goes to the provider
 * for a replacement and an action before delivery. Errors that report a missing conversation call
 * createConversation, which a pending flag keeps to one request at a time.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.nanoengine.Entity
import com.welrolix.nanoengine.NRAction
import com.welrolix.nanoengine.NRConversationMissingEntities
import com.welrolix.nanoengine.PersonalInfoRequest
import com.welrolix.nanoengine.StatementTokenizer
import com.welrolix.nanoengine.model.configuration.ChatConfigurationProvider
import com.welrolix.nanoengine.model.conversation.CreateConversationResponse
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.nanoengine.model.conversation.isTextOnly
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementFactory
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.toJson
import com.welrolix.sdkcore.utils.weakRef

import java.lang.ref.WeakReference

/**
 * Conversation Engine
 * The class encapsulates a safe mechanism to perform chat requests, end-to-end, by creating, recreating conversations as needed.
 *
 */
class ConversationEngine internal constructor(account: BotAccount) {

    var configurationProvider: ChatConfigurationProvider? = null
    /**
     * Set while a creation request is in flight. Further createConversation calls return at once
     * until onResponse or onError clears it.
     */
    private var pendingConversationCreation: Boolean = false
    internal val api: WelrolixAPI = WelrolixAPI(account)

    /**
     * The same instance encodes each outgoing statement in sendStatementRequest and decodes its
     * reply in sendStatement.
     */
    private val statementTokenizer: StatementTokenizer = StatementTokenizer()

    /**
     * sendStatementRequest posts only while this holds. createConversation sets the id, and its
     * onError replaces account.info with a new SessionInfo.
     */
    internal val hasSession: Boolean
        get() = account.info.id.isNotBlank()

    internal var entitiesProvider: EntitiesProvider? = null

    @get:JvmName("conversationId")
    val conversationId: String
        get() = account.info.id

    /**
     * Held weakly, so the getter yields null once the listener is collected or destruct clears the
     * reference.
     */
    private var wBotChatListener:WeakReference<BotChatListener>? = null

    @get:JvmName("botChatListener")
    @set:JvmName("botChatListener")
    var botChatListener: BotChatListener?
        get() = wBotChatListener?.get()
        set(value) {wBotChatListener = value?.weakRef()}

    /**
     * The setter passes the new account on to api so later requests use it. hasSession and
     * conversationId read through this property.
     */
    var account: BotAccount = account
        set(value) {
            field = value
            api.setAccount(value)
        }

    /**
     * Create a conversation.
     * @param accountEntities The optional AccountEntities object
     * @param conversationInfo The session info which receives the created conversation id
     */
    internal fun createConversation(accountEntities: AccountEntities? = null, conversationInfo:SessionInfo = account.info) {

        if (pendingConversationCreation) return

        pendingConversationCreation = true

        api.createConversationSession(account,account.info.isTextOnly, accountEntities, object : OnDataResponse.Defaults<CreateConversationResponse>() {

            override fun onResponse(response: Response<CreateConversationResponse>) {
                // The new id is written into conversationInfo, which becomes account.info, and the
                // listener is told. A missing id goes through the elvis to onError with "Empty
                // response".
                response.data?.id?.apply {
                    conversationInfo.run {
                        id = this@apply
                        account.info = this
                        botChatListener?.conversationIdUpdated(this@apply)
                    }
                } ?: onError(NRError("conversation_creation_error", "Empty response"))

                // On the empty-id path onError has already cleared the flag and reset the session.
                pendingConversationCreation = false
            }

            override fun onError(error: NRError) {
                pendingConversationCreation = false
                account.info = SessionInfo()

                // Errors not yet tagged are wrapped with the creation code. An unreachable server
                // becomes "connection_not_available_error", and anything else keeps its own code
                // as the second argument. For example, an error with code "timeout" becomes
                // ("conversation_creation_error", "timeout", description).
                val conversationError = if (error.errorCode != "conversation_creation_error")
                    NRError("conversation_creation_error", if (error.isServerConnectionNotAvailable()) "connection_not_available_error" else error.errorCode, error.description)
                else error

                botChatListener?.onError(conversationError)
            }
        })

    }

    private fun sendStatement(statement: StatementRequest) {

        api.postApi(statement, object : OnStatementResponse.Defaults() {

            override fun onResponse(response: Response<StatementResponse>) {

                response.data?.run {

                    // Empty replies and replies carrying an error fail before any decoding, with
                    // the original statement attached.
                    if (isEmpty()) onStatementFailure(NRError.emptyError(), statement)
                    else if (error != null) onStatementFailure(error!!, statement)
                    else {

                    statementRequest(statement)
                    text = text
                    // long numbers were sent as tokens; the answer gets them back
                    decode(statementTokenizer)

                    // The provider is asked only when the list is non-empty and a provider is set.
                    // Its answer resends the same request through sendMissingEntities. In all
                    // other cases the reply goes to callClientMethod.
                    missingEntities.run {
                        if (size <= 0 || entitiesProvider == null)
                            null
                        else
                            this
                    }?.let { missingEntities ->
                        entitiesProvider!!.provide(missingEntities) { sendMissingEntities(it, statement) }
                    } ?: run {
                        callClientMethod(this)
                    }
                    }

                } ?: onStatementFailure(NRError.emptyError(), statement)
            }

            override fun onError(error: NRError) {
                onStatementFailure(error,statement)
            }
        })
    }

    /**
     * Rewrites the error in place. Reason becomes "Conversation_not_found" for conversation errors
     * and the old code otherwise, and the code becomes "statement_error".
     */
    private fun onStatementFailure(error: NRError, statement: StatementRequest) {

        error.run {
            reason = if (isConversationError()) "Conversation_not_found" else errorCode
            errorCode = "statement_error"
        }

        onStatementError(error, statement, statement.callback)
    }


    /**
     * Sends the article id as the "articleId" query on the account base URI. Returns the code from
     * sendStatementRequest.
     */
    fun sendArticleId(articleId: String, callBack: OnStatementResponse?): Int {

        val statement = StatementRequest(account.baseUri.build()).conversationId(conversationId).appendQuery("articleId", articleId).callback(callBack)

        return sendStatementRequest(statement)
    }

    /**
     * With no callback given, replies and errors go to the current botChatListener.
     */
    fun post(statement: StatementRequest, callBack: OnStatementResponse?=null): Int {
        // Send a Statement
        val statementRequest = StatementFactory.create(statement)
                .baseUri(account.baseUri.build()).conversationId(conversationId).callback(callBack ?: botChatListener)

        return sendStatementRequest(statementRequest)
    }

    /**
     * A timestamp of 0 means unset, so a stamp given earlier is kept. Returns 2 when the statement
     * is posted, or -3 when there is no session; in that case the error reaches the callback
     * before this returns.
     */
    private fun sendStatementRequest(statement: StatementRequest): Int {

        if (statement.timestamp == 0L) {
            statement.timestamp = SystemUtil.generateTimestamp()
        }

        val result = when {
            hasSession -> {
                sendStatement(statement.encode(statementTokenizer))
                2
            }
              else -> {
                onStatementError(error = NRError("statement_error", "Conversation_not_found"), failedStatement = statement, callback = statement.callback)
                -3
            }
        }

        return result

    }

    /**
     * A new conversation is only started here, not awaited. The failed statement rides along in
     * error.data to the callback.
     */
    private fun onStatementError(error: NRError, failedStatement: StatementRequest, callback: OnStatementResponse?) {

        if (error.isConversationError()) {
            createConversation()
        }

        error.data = failedStatement
        callback?.onError(error)
    }

    /**
     * The list is sent as JSON on the same request. A null list fails with "missing_params_error".
     */
    private fun sendMissingEntities(missingEntities: List<Entity>?, statementRequest: StatementRequest) {

        missingEntities?.run {
            sendStatement(statementRequest.conversationId(conversationId).entities(missingEntities.toJson()))
        } ?:
        onStatementFailure(NRError("statement_error", "missing_params_error", "NRConversationMissingEntities are missing"), statementRequest)
    }

    /**
     * Same as the list overload, but the entities are sent as their toString() form.
     */
    private fun sendMissingEntities(missingEntities: NRConversationMissingEntities?, statementRequest: StatementRequest) {

        missingEntities?.run {
            sendStatement(statementRequest.conversationId(conversationId).entities(missingEntities.toString()))
        } ?:
        onStatementFailure(NRError("statement_error", "missing_params_error", "NRConversationMissingEntities are missing"), statementRequest)
    }

    private fun callClientMethod(statementResponse: StatementResponse) {

        // Responses containing a "{{...}}" signature are delivered through the provider callback,
        // after the placeholder is replaced, when a provider is set and a method name is found.
        statementResponse.text.extractSignature()?.apply { handleResponseSignature(this, statementResponse) } ?:
            deliver(statementResponse)
    }

    /**
     * The listener gets the reply only when the request carries no callback.
     */
    private fun deliver(statementResponse: StatementResponse) {
        statementResponse.run {
            statementRequest?.callback?.onResponse(this) ?: botChatListener?.onResponse(this)
        }
    }

    /**
     * For the signature "getName(a,b)", method is "getName" and the arguments are ["a","b"]. The
     * provider's callback replaces "{{getName(a,b)}}" with the replacement, or with "" if there is
     * none. It then adds the given action, or a new NRAction(method), carrying the request's
     * userInfo. Without a method or a provider the reply is delivered unchanged.
     */
    private fun handleResponseSignature(signature: String, statementResponse: StatementResponse) {

        val method = signature.extractMethod()
        val request = PersonalInfoRequest(method, signature.extractArguments())

        if (method != null && entitiesProvider != null) {

            this.entitiesProvider!!.provide(request) { replacement, action ->

                val nrAction = (action ?: NRAction(method)).apply { userInfo = request.userInfo}

                request.userInfo?.run {
                    // The action text is the "ButtonText" entry of userInfo, or "" if there is
                    // none.
                    nrAction.text = if (containsKey("ButtonText")) this["ButtonText"] as String else ""
                }

                statementResponse.text = statementResponse.text.replace("{{$signature}}", replacement ?: "")
                statementResponse.addAction(nrAction)

                 // Scanning the updated text again handles any further signatures one at a time
                 // before delivery.
                 callClientMethod(statementResponse)
            }
        } else {
            deliver(statementResponse)
        }

    }

    /**
     * Returns the text from the start marker, inclusive, up to the end marker, exclusive. endIndex
     * is the first end marker anywhere in the string, so the result is also null when one comes
     * before start. For example, "Hi {{f(x)}}!" with "{{" and "}}" gives "{{f(x)".
     */
    private fun String.extractSubstring(start: String, end: String): String? {

        val startIndex = indexOf(start)
        if (startIndex >= 0) {

            val endIndex = indexOf(end)

            return if (endIndex <= startIndex) null else this.substring(startIndex, endIndex)
        }
        return null
    }

    /**
     * Null or blank text gives null. Otherwise "{{" is stripped, so "Hi {{f(x)}}!" gives "f(x)".
     */
    private fun String?.extractSignature(): String? = this?.run { if (isBlank()) null else this }?.let { it.extractSubstring("{{", "}}")?.replace("{{","") }

    /**
     * "f(a,b)" gives "(a,b", then "a,b", then ["a","b"]. "f()" gives an empty array, because the
     * lone "" from split is dropped. Without ")" after "(" the result is null.
     */
    private fun String.extractArguments() = this.extractSubstring("(",")")?.run { if (isBlank()) null else this }?.replace("(", "")?.split(",")?.dropLastWhile {
        it.isEmpty()
    }?.toTypedArray()

    /**
     * Text before the first "(". The result is null when there is no "(" or it is the first
     * character, so "(x)" has no method.
     */
    private fun String.extractMethod(): String? {

        if (isNotEmpty()) {
            val paranIndex = indexOf("(")

            return if (paranIndex > 0) substring(0, paranIndex) else null
        }
        return null
    }

    /**
     * Afterwards replies without a request callback reach no listener. Missing entities and
     * signatures are no longer sent to a provider.
     */
    fun destruct() {
        wBotChatListener?.clear()
        entitiesProvider = null
    }

}
