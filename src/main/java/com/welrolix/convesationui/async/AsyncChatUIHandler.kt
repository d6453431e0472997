/*
 * Runs the built-in live chat UI over an AsyncSession, building AsyncDetails from the account and
 * turning the session's listener callbacks into UI changes and passed events. A started or
 * reconnected chat first fetches missed messages. When that fetch reports status 0, the
 * postMissedFetch continuation runs and reaches onChatReady, which enables input, passes the state
 * and copies changed session details back into the account info. The last state kept in
 * stateStorage under "StateEvent" decides what resume restores and whether input gets enabled.
 */
package com.welrolix.convesationui.async

import android.util.Log
import com.garrilio.async.core.AsyncDetails
import com.garrilio.core.LiveSession
import android.content.Context
import com.garrilio.async.AsyncSession
import com.garrilio.async.core.AsyncListener
import com.garrilio.async.core.Content
import com.garrilio.async.stompclient.okhttpstompclient.OkStompClient
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.core.AccountEvent
import com.garrilio.core.ErrorEvent
import com.garrilio.core.StateEvent
import com.garrilio.core.UnavailableEvent
import com.garrilio.core.UnavailableReason
import com.garrilio.core.annotations.ErrorCodes
import com.garrilio.core.getApplicationId
import com.garrilio.core.getUserInfo
import com.garrilio.core.lastReceivedMessageId
import com.garrilio.core.parseErrorCode
import com.garrilio.core.senderId
import com.garrilio.core.shouldStartNewChat
import com.garrilio.core.setUserInfo
import com.welrolix.convesationui.LiveChatUIHandler
import com.welrolix.convesationui.R
import com.welrolix.convesationui.getUnavailableMessage
import com.welrolix.convesationui.structure.AccountListenerEvent
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.elements.IncomingChatElement
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.nanoengine.model.conversation.statement.IncomingStatement
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementModels
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.SystemUtil
import com.welrolix.sdkcore.utils.getAs
import com.welrolix.sdkcore.utils.runMain
import com.welrolix.sdkcore.utils.takeIfChanged

/**
 * Builds the session start details from the account's key, application id, user info, language,
 * sender id and last received message id, with a fixed ack timeout of 6000.
 */
internal fun com.welrolix.nanoengine.AccountInfo.createAsyncDetails(): AsyncDetails {

    val details = AsyncDetails(this.apiKey, this.info.getApplicationId(), this.info.getUserInfo()).apply {
        language = LiveSession.getLanguage(this@createAsyncDetails.info)
        ackTimeout = 6000L
        senderId = this@createAsyncDetails.info.senderId
        lastReceivedId = this@createAsyncDetails.info.lastReceivedMessageId
    }
    Log.v("AsyncSession", "creating AsyncDetails with lastReceivedMessage ${details.lastReceivedId}")

    // An explicitly stored shouldStartNewChat wins; otherwise a new chat starts only when no
    // sender id is known, so a null senderId gives true.
    details.shouldStartNewChat =
        this.info.shouldStartNewChat ?: (details.senderId == null)

    (info.getConfiguration("domainPostfix") as String?)?.let {
        details.domainPostfix = it
    }

    return details
}

/**
 * asynchronous live chat built-in chat UI implementation.
 */
internal class AsyncChatUIHandler(context: Context, val account: AsyncAccount) : LiveChatUIHandler(context), AsyncListener {

    override lateinit var configurationProvider: ConfigurationProvider
    /**
     * The session uses an auto-reconnecting STOMP client and has this handler as listener, so its
     * callbacks arrive in the overrides below.
     */
    internal var asyncSession: AsyncSession = AsyncSession(OkStompClient().withAutoReconnection(AutoReconnectionSupport)).apply { listener = this@AsyncChatUIHandler }

    override val isActive
        get() = asyncSession.isActive()

    override val scope: StatementScope
        get() = StatementScope.AsyncScope

    override fun getBranding(brandingKey: String, fallback: String?): String = asyncSession.getBranding(brandingKey, fallback)

    override fun startChat(accountInfo: AccountInfo?) {

        super.startChat(accountInfo)

        // An explicitly passed accountInfo takes precedence over the handler's own account.
        asyncSession.start((accountInfo ?: account).createAsyncDetails())
    }

    override fun endChat(forceClose: Boolean) {

        // A graceful end shows the waiting indicator, which chatEnded clears unless the handler is
        // paused; a forced close skips it.
        if (!forceClose)
            waiting(true)

        asyncSession.end(forceClose)
    }

    override fun onResume() {
        super.onResume()

        // A stored "created" state means the chat was still waiting for acceptance, so resuming
        // restores that waiting UI.
        stateStorage.get<String>("StateEvent")?.run {

            if (this == "created")
                waitAcceptance()
        }
    }

    /**
     * In this state the chat was created; the input is shown disabled until the chat is accepted.
     */
    override fun chatCreated() {

        enableChatInput(true, ChatInputData().apply {
            inputEnabled = false
        })

        passStateEvent("created")

        waitAcceptance()
    }

    /**
     * In this state the conversation is ready (either started or reconnected)
     */
    private fun onChatReady(stateEvent: String) {
        Log.d(TAG, "onChatReady: $stateEvent")

        // Input is enabled only when a previous state exists and is not "started", e.g. "created"
        // enables it; this must run before passStateEvent below records the new state.
        stateStorage.get<String>("StateEvent")?.also {

            if (it != "started") {

                enableChatInput(true, ChatInputData().apply {
                    inputEnabled = true
                })
            }
        }

        updateChatAcceptanceUI()

        passStateEvent(stateEvent)

        passAsyncChatSessionUpdate()
    }

    override fun chatReconnected() {
        Log.d(TAG, "chatReconnected:")

        // A reconnect fetches missed messages without locking the UI and then goes straight to
        // onChatReady("reconnected"), skipping the start message that onChatStarted injects.
        postMissedFetch = { onChatReady("reconnected") }
        fetchMissed(false)
    }

    /*
     * Message listener
     * -----------------------------------------------------------------------------------------------------------------------------
     */

    private var postMissedFetch: (() -> Unit)? =
            {
                onChatStarted()
            }

    override fun chatStarted() {
        Log.v(TAG, "chatStarted: activating fetch missed messages")

        // Hands requestChatLog a sender that forwards each given message through the session with
        // a freshly generated timestamp.
        requestChatLog { asyncSession.send(timestamp = SystemUtil.generateTimestamp(), message = it) }

        // This fetch locks the UI; once it succeeds, onMissedFetched calls onChatStarted.
        postMissedFetch = this::onChatStarted
        fetchMissed()
    }

    private fun onChatStarted() {
        Log.v(TAG, "onChatStarted: ")

        onChatReady("started")

        // The start message comes from session branding, falling back to the localized string.
        injectSystemMessage(asyncSession.getBranding("api#prechat#start", context?.getString(R.string.async_chat_start)))
    }

    //region pre-chat acceptance UI
    /**
     * Notifies the chat delegate that the chat was accepted and passes the updated chatbar data.
     */
    private fun updateChatAcceptanceUI() {

        // Runs on the main thread through the chat delegate and does nothing when no delegate is
        // set.
        chatDelegate?.runMain {

            notify(Notification("on_chat_accepted"))

            onChatbarDataChanged?. invoke(getStoredChatbarData()?.applyEndChatData())
        }

    }

    //endregion

    /**
     * Fetching the missed messages in the conversation since the conversation has been disconnected.
     */
    private fun fetchMissed(lockUI: Boolean = true) {

        if (lockUI)
            waiting(true)

        asyncSession.fetchMissed()
    }

    override fun chatEnded(endedReason: EndedReason) {

        // While paused the whole ended handling is skipped, including clearing the waiting
        // indicator.
        takeIf { !paused }?.runMain {

            waiting(false)

            chatDelegate?.notify(Notification("on_chat_end"))

            handleEndedReason(endedReason)

            clearChatUI()

            handleState(StateEvent("ended"))
        }
    }

    /**
     * Handle the chat ended event according to the received [endedReason]. The ended message is presented as a system message,
     * otherwise it is passed as a chat ended error.
     */
    private fun handleEndedReason(endedReason: EndedReason) {

        // A non-null message with a false flag is injected as a system message. A true flag or a
        // null message goes to error(-100, message), which reaches the generic branch of error
        // below.
        with(getEndedMessage(endedReason)) {

            first?.takeUnless { second }?.run {

                injectSystemMessage(this)

            } ?:

            error(-100, first)
        }
    }

    override fun enableChatInput(enable: Boolean, cmpData: ChatInputData?) {

        // Applied only when enabling with data: voice follows speech-recognition support, uploads,
        // autocomplete and typing monitoring are off, and sending posts an OutgoingStatement in
        // this scope.
        cmpData?.takeIf { enable }?.apply {

            voiceSettings = configureVoiceSettings(VoiceSupport.SpeechRecognition)

            uploadEnabled = false
            autocompleteEnabled = false
            typingMonitoringEnabled = false

            onSend = { text ->
                post(OutgoingStatement(text.toString(), scope, inputSource.getName()))
            }
        }

        super.enableChatInput(enable, cmpData)
    }

    override fun setConfigurationProvider(provider: ConfigurationProvider): ConfigurationLoaded? {
        // The provider is only stored and no ConfigurationLoaded is returned; since the field is
        // lateinit, isEnabled needs this call first.
        this.configurationProvider = provider
        return null
    }

    override fun isEnabled(featureName: String): Boolean {
        val enabled = UiConfigurations.FeaturesDefaults.isEnabled(featureName)
        return configurationProvider.isEnabled(featureName, enabled)
    }

    override fun post(message: ChatStatement) {

        message.scope = scope

        // The text is sent only when injectElement returns a non-null element.
        injectElement(message)?.run {

            asyncSession.send(message.sId, message.timestamp, message.text)
        }
    }

    /**
     * Supply a live-agent's message to be added to the UI.
     */
    override fun messageArrived(messageId: String, message : String, timestamp: Long, sender: String) {

        Log.d(TAG, "messageArrived{ [$timestamp]$sender: $message }")

        injectElement(IncomingChatElement(statement = IncomingStatement(message, timestamp, scope)).apply {
            eId = messageId
        })
    }

    override fun lastReceivedIdUpdate(id: String) {
        Log.d(TAG, "lastReceivedIdUpdate: got last agent message update: $id")

        // Storing the id in the account info makes later AsyncDetails carry it as lastReceivedId,
        // and account listeners are told of the change.
        account.info.lastReceivedMessageId = id

        passEvent(AccountListenerEvent {
            onConfigUpdate(account, "lastReceivedMessageId", id)
        })
    }

    private fun passAsyncChatSessionUpdate() {
        Log.d(TAG, "passAsyncChatSessionUpdate: ${asyncSession.asyncDetails}")

        // An AccountEvent is passed only when senderId, user info or lastReceivedMessageId was
        // copied from the session.
        if (account.info.syncDetails(asyncSession.asyncDetails))
            passEvent(AccountEvent(account))
    }

    private fun SessionInfo.syncDetails(asyncDetails: AsyncDetails): Boolean {

        // Each field is overwritten only when takeIfChanged yields a value, and any such copy
        // makes the result true.
        var shouldSync = false

        senderId.takeIfChanged { asyncDetails.senderId }?.also {

            senderId = it

            shouldSync = true
        }

        getUserInfo().takeIfChanged { asyncDetails.userInfo }?.also {

            setUserInfo(it)

            shouldSync = true
        }

        lastReceivedMessageId.takeIfChanged { asyncDetails.lastReceivedId }?.also {

            lastReceivedMessageId = it

            shouldSync = true
        }

        return shouldSync
    }

    override fun onMissedFetched(status: Int) {
        Log.d(TAG, "onMissedFetched: fetch status = $status")

        // The waiting indicator is cleared for any status, but only status 0 runs the pending
        // continuation, so a failed fetch never reaches onChatReady.
        runMain(uiScope) {

            waiting(false)

            if (status == 0) {
                postMissedFetch?.invoke()
            }
        }
    }

    override fun messageReceived(messageId: String, message: String, timestamp: Long, sender: String) {

        updateStatus(messageId, message, timestamp, StatementModels.StatusOk)
    }

    override fun error(code: Int, message: String?, data: Any?) {

        when(code) {
            // Marks the failed message with error status when data is Content carrying a message
            // id; otherwise only a warning is logged.
            ErrorCodes.MESSAGE_ERROR -> {

                data.getAs<Content>()?.run {

                    messageId?.also {

                        updateStatus(it, text ?: "", timestamp, StatementModels.StatusError)
                    }

                } ?:

                Log.w(TAG, "!!! Got MESSAGE_ERROR, but data is not Content")
            }

            ErrorCodes.TEMPORARY_DISCONNECTION_ERROR -> passEvent(ErrorEvent(NRError("Connection_exception", parseErrorCode(code))))

            // The reason passed on is data itself when it is a String, otherwise its text form.
            ErrorCodes.SERVICE_UNAVAILABLE_ERROR -> runMain { handleUnavailableChat((data as? String) ?: data.toString(), message) }

            ErrorCodes.INPUT_OUTPUT_ERROR -> {
                injectSystemMessage(asyncSession.getBranding("api#chat#disconnected", context?.getString(R.string.chat_disconnection_error)))
                passEvent(ErrorEvent(parseErrorCode(code), message))
            }

            else -> passEvent(ErrorEvent(
                    parseErrorCode(code, "live_chat_error"),
                    message,
                    data)
            )
        }
    }

    //region Unavailable chat
    private fun handleUnavailableChat(reason: String?, message: String? = null) {

        // A null reason falls back to the NoConnection reason name.
        val actualReason = reason ?: UnavailableReason.NoConnection.name

        clearChatUI()
        chatDelegate?.notify(Notification("on_chat_end"))

        injectSystemMessage(asyncSession.getBranding("api#generic#networ_failed", context?.getString(R.string.async_chat_unavailable)))

        // The message comes from getUnavailableMessage, using the given message or a formatted
        // start-error string, with session branding for lookups.
        passEvent(UnavailableEvent(false, actualReason, scope,
                getUnavailableMessage(actualReason, message ?: getString("R.string.chat_start_error", actualReason), asyncSession::getBranding)
            )
        )
    }

    //endregion
    override fun destruct() {
        super.destruct()
        Log.d(TAG, ":destruct")

        asyncSession.destruct()
        // With the continuation dropped, a fetch result arriving after destruct runs nothing.
        postMissedFetch = null
    }

    companion object {
        private const val AutoReconnectionSupport = true
        private const val TAG = "AsyncChatUIHandler"
    }
}
