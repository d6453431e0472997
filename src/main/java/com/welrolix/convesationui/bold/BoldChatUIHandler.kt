/*
 * Connects a Bold live-chat session to the conversation UI. It owns a BoldChatHandler and
 * registers itself as that handler's listener, so engine events come back through handleEvent,
 * which routes them by name to the state, operator, upload, error, component and message handlers.
 * State events first trigger any mapped delegate notification and are then dispatched by state
 * string to the accepted, started, queue, ending, unavailable and created flows. Pre-chat,
 * post-chat and unavailability forms are announced through presentForm, which parks a
 * FormCompletion in formListener until the form is submitted or cancelled. stateStorage keeps the
 * queue event, the last state and the input hint, so onResume and later input setup can restore
 * them.
 */
package com.welrolix.convesationui.bold

import android.content.Context
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.garrilio.bold.boldchat.core.BoldEventParams
import com.garrilio.bold.boldchat.core.FormData
import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.core.AccountEvent
import com.garrilio.core.Chatter
import com.garrilio.core.ErrorEvent
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.InQueueEvent
import com.garrilio.core.MessageEvent
import com.garrilio.core.NotificationEvent
import com.garrilio.core.OperatorEvent
import com.garrilio.core.PostchatResults
import com.garrilio.core.StateEvent
import com.garrilio.core.StatusEvent
import com.garrilio.core.SubmissionResultsEvent
import com.garrilio.core.UnavailableEvent
import com.garrilio.core.UnavailableReason
import com.garrilio.core.UploadEvent
import com.garrilio.core.UploadResult
import com.garrilio.core.Uploader
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.LiveChatUIHandler
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.bold.ui.ChatForm
import com.welrolix.convesationui.bold.ui.ChatFormViewModel
import com.welrolix.convesationui.bold.ui.FormListener
import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.convesationui.structure.FormEvent
import com.welrolix.convesationui.structure.ProgressNotification
import com.welrolix.convesationui.structure.UploadNotification
import com.welrolix.convesationui.structure.UserInputEvent
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.StickySystemElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import com.welrolix.convesationui.structure.providers.BoldUiProvider
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.convesationui.views.chatelement.UploadChatStatement
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.EventParams
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.model.SystemStatement
import com.welrolix.sdkcore.model.TrackParamsConstants
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.defaultsTo
import com.welrolix.sdkcore.utils.runMain
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference

/**
 * Serves both as the UI handler and as the EventListener of its own BoldChatHandler, so everything
 * the handler raises re-enters through handleEvent.
 */
class BoldChatUIHandler(context: Context, account: BoldAccount): LiveChatUIHandler(context), EventListener {

    companion object {
        const val TAG_BoldChatUIHandler = "BoldChatUIHandler"
    }

    /**
     * handleProgressEvent reads this at progress 0 to decide whether to request the uploads strip;
     * handleCmpEvent resets it to false when the strip reports idle.
     */
    var uploadsStripEnabled: Boolean = false
    /**
     * The listener is attached inside apply during construction, so it is in place before any call
     * can reach the handler.
     */
    private val handler: BoldChatHandler = BoldChatHandler(context, account).apply {
        setListener(this@BoldChatUIHandler)
    }
    /**
     * Non-null while a form is pending. chatEnding suppresses the ended message while it is set.
     * clearForm and destruct reset it.
     */
    private var formListener: FormCompletion? = null

    /**
     * trackEvent stamps this onto every tracked event.
     */
    private var chatProviderName: String = "BOLD"

    /**
     * Maps a state name to the delegate notification sent before that state is dispatched; for
     * example state "ended" produces Notification("on_chat_end"). Other states send nothing.
     */
    private val notifications = mapOf(
        "accepted" to "on_chat_accepted",
        "ended" to "on_chat_end"
    )

    /**
     * Must be assigned before the first queue position update, because notifyQueuePosition reads
     * its queue config; reading it unset throws UninitializedPropertyAccessException.
     */
    internal lateinit var uiProvider: BoldUiProvider

    /**
     * The feature flag is read once, on the first typing event, and cached for the lifetime of
     * this handler.
     */
    private val isTypingEnabledLazy by lazy { isEnabled("typingIndication") }

    private fun isTypingEnabled(): Boolean {
        return isTypingEnabledLazy
    }

    /**
     * Branding and feature flags are resolved by the wrapped handler, so both always reflect its
     * configuration.
     */
    override fun getBranding(brandingKey: String, fallback: String?): String {
        return handler.getBranding(brandingKey, fallback)
    }

    override fun isEnabled(featureName: String): Boolean {
        return handler.isEnabled(featureName)
    }

    /**
     * The handler receives the provider before super runs, so any read of the overridden
     * configurationProvider getter, including one made during the super call, already returns the
     * new provider.
     */
    override fun setConfigurationProvider(
        provider: ConfigurationProvider
    ): ConfigurationLoaded? {
        handler.configurationProvider = provider
        return super.setConfigurationProvider(provider)
    }

    override val configurationProvider: ConfigurationProvider
        get() = handler.configurationProvider

    override val scope: StatementScope get() = StatementScope.BoldScope

    override val isActive: Boolean get() = handler.isActive

    override var uploader: Uploader?
        get() = handler.uploader
        set(value) { handler.uploader = value }

    /**
     * apiKey, account and visitorInfo keep no local state; each reads and writes straight through
     * to handler.account.
     */
    var apiKey: String
        get() {
            return handler.account.apiKey
        }
        set(value) {
            handler.account.apiKey = value
        }

    var account: BoldAccount
        get() = handler.account
        set(value) {
            handler.account = value
        }

    private var visitorInfo: SessionInfo
        get() = handler.account.info
        set(value) {
            handler.account.info = value
        }

    /**
     * A matched state returns early, so super.handleState only sees unmatched states, a null
     * state, and "context_attached_to_chat_window", which is also forwarded to the handler first.
     * "ending" and "Unavailable" run their UI work on the main thread. The other branches run on
     * the calling thread. The match is case-sensitive.
     */
    private fun handleState(event: StateEvent, result: Any?) {
        event.state?.let {
            if (it == "accepted") {
                chatAccepted(event)
                return
            } else if (it == "started") {
                chatStarted()
                return
            } else if (it == "ending") {
                runMain {
                    chatEnding(result as? PostChatData)
                }
                return
            } else if (it == "in_queue"){
                // If the event is not an InQueueEvent, the cast yields null and chatInQueue
                // returns without doing anything.
                chatInQueue(event as? InQueueEvent)
                return
            } else if (it == "chat_window_loaded") {
                return // ignored
            } else if (it == "Unavailable") {
                runMain { chatUnavailable(result as? UnavailabilityData) }
                return
            } else if (it == "created") {
                chatCreated(result as? PreChatData)
                return
            } else if (it == "context_attached_to_chat_window") {
                handler.handleEvent("state", event)
            }
        }
        super.handleState(event)
    }

    /**
     * Sends the mapped notification first and then dispatches, passing the event's data as the
     * result. For example, "ended" notifies on_chat_end and then reaches super because no private
     * branch matches it.
     */
    override fun handleState(event: StateEvent?) {
        event?.apply {
            notifications[state]?.let {
                chatDelegate?.notify(Notification(it))
            }
            // dispatch by state, passing the event data along
            handleState(this, data)
        }
    }

    /**
     * A positive position shows or updates the queue bar. Position 0 only has an effect when the
     * stored state is "in_queue" or "started". Negative positions are ignored. Example: position 3
     * becomes a queue notification plus a state event. Position 0 after "in_queue" removes the bar
     * and moves to "pending_acceptance".
     */
    private fun chatInQueue(event: InQueueEvent?) {
        event ?: return
        Log.i(TAG_BoldChatUIHandler, "got queue event position=${event.position}, cancelEnabled=${event.unavailableFormEnabled}")
        if (event.position > 0) {
            notifyQueuePosition(event)
            passStateEvent(event)
        } else if (event.position == 0) {
            // out of the queue: move on to waiting for acceptance
            stateStorage.get<String>("StateEvent")?.let {
                if (it == "in_queue" || it == "started") {
                    if (it == "in_queue") {
                        setQueueEnable(false)
                    }
                    passStateEvent("pending_acceptance")
                    // The stored chatbar data is refreshed with end-chat data and pushed, so the
                    // chatbar matches the new pending state.
                    onChatbarDataChanged?.invoke(getStoredChatbarData()?.applyEndChatData())
                }
            }
        }
    }

    /**
     * Hides the queue bar and injects the branded accepted message. It updates the stored chatbar
     * only when a chatbar callback exists. The agent name and avatar are copied only when the
     * chatter's role equals the Operator type name.
     */
    private fun chatAccepted(event: StateEvent) {
        setQueueEnable(false)
        injectSystemMessage(
            handler.getBranding("api#prechat#start", getString("R.string.live_chat_accepted"))
        )
        (event.data as? Chatter)?.let { chatter ->
            onChatbarDataChanged?.let {
                getStoredChatbarData()?.let {
                    if (chatter.role == PersonType.Operator.name) {
                        it.agentText = chatter.name
                        it.agentImageUrl = chatter.avatar
                    }
                    // The transcript action is offered only when UserChatLogRequest is enabled;
                    // otherwise the callback is cleared to null.
                    it.onUserTranscript = if (isEnabled("UserChatLogRequest")) {
                        {handleUserChatTranscriptRequest()}
                    } else null
                    it.applyEndChatData()
                    onChatbarDataChanged?.invoke(it)
                }
            }

        }
        passStateEvent(event)
    }

    /**
     * Enabling asks the delegate for the queue bar. Disabling also drops the stored QueueEvent, so
     * onResume will not bring the bar back.
     */
    private fun setQueueEnable(enable: Boolean) {
        if (enable) {
            chatDelegate?.updateCmp("queueBarCmp", null)
        } else {
            stateStorage.remove("QueueEvent")
            chatDelegate?.removeCmp("queueBarCmp", false)
        }
    }
    /**
     * Shows the queue bar and fills in the branded position and cancel texts. The cancel text
     * becomes null when the queue UI config disables cancelling. The stored event, if returned, is
     * updated in place; otherwise the incoming event is used. The delegate gets the whole event,
     * while the listener gets only the position.
     */
    private fun notifyQueuePosition(queueEvent: InQueueEvent) {
        setQueueEnable(true)
        queueEvent.positionBranded = handler.getBranding("api#chat#queue_position", getString("R.string.queue_position"))
        var cancel: String? = handler.getBranding("api#chat#unavailable_email", getString("R.string.queue_wait_cancel"))
        queueEvent.cancelWaitBranded = cancel
        cancel = if (uiProvider.queueCmpUIProvider.queueUIConfig.enableCancel) cancel else null
        // The position and cancel text are copied onto whichever object was chosen, so a stored
        // event carries the latest values.
        val storedEvent = stateStorage.get("QueueEvent", queueEvent) ?: queueEvent
        storedEvent.position = queueEvent.position
        storedEvent.cancelWaitBranded = cancel
        val queueNotification = Notification("queue_position", storedEvent)
        chatDelegate?.notify(queueNotification)
        this.listener?.handleEvent(
            "notification",
            NotificationEvent(Notification("queue_position", storedEvent.position))
        )
    }

    /**
     * With no pre-chat data the handler starts at once. Otherwise the form is presented, and
     * starting continues after the form is submitted through onFormResult.
     */
    private fun chatCreated(preChatData: PreChatData?) {
        if (preChatData == null) {
            // no pre-chat form, so connect immediately
            handler.startChat(null)
        } else {
            presentForm(preChatData)
        }
    }

    override fun startChat(accountInfo: AccountInfo?) {
        super.startChat(accountInfo)
        // The waiting indicator is switched on before the handler is asked to start. chatStarted
        // and the error and unavailable paths switch it off again.
        waiting(true)
        handler.startChat(accountInfo)
    }

    /**
     * Stops uploads and ends the session on the handler. With forceClose, chatEnding runs with
     * reason App, which never presents a post-chat form and goes straight to the ended state.
     * Without forceClose, only the chat UI is cleared.
     */
    override fun endChat(forceClose: Boolean) {
        uploader?.stop()
        handler.endChat(forceClose)
        chatDelegate?.notify(Notification("on_chat_end"))
        if (forceClose) {
            chatEnding(PostChatData(EndedReason.App))
        } else {
            clearChatUI()
        }
    }

    /**
     * Everything runs on the main thread. The callback given to requestChatLog posts each item it
     * receives to the handler as an outgoing statement in this scope. Input is then enabled with
     * fresh data, and the handler waits for acceptance.
     */
    override fun chatStarted() {
        Log.d(TAG_BoldChatUIHandler, ">> chatStarted")
        runMain {
            waiting(false)
            requestChatLog { handler.post(OutgoingStatement(it, scope)) }
            enableChatInput(true, ChatInputData())
            passStateEvent("started")
            waitAcceptance()
        }
    }

    /**
     * The unavailability form is presented only when the data carries a chatForm. Its follow-up
     * injects the branded "chat ended" text once the form finishes or is cancelled. Without a
     * form, the unavailable message is injected directly. Either way, listeners get an
     * UnavailableEvent, with Unknown as the reason when none is given.
     */
    private fun chatUnavailable(unavailabilityData: UnavailabilityData?) {
        Log.d("BoldChatUIHandler", "event: chatUnavailable")
        waiting(false)
        clearChatUI()
        val withForm = unavailabilityData?.chatForm != null
        val unavailableReason = unavailabilityData?.unavailableReason?.name
        val unavailableMsg = getUnavailable(unavailableReason)
        chatDelegate?.notify(Notification("on_chat_end"))
        if (unavailabilityData != null && withForm) {
            presentForm(unavailabilityData) {
                // after the form, show the chat ended text
                injectSystemMessage(getBranding("api#chat#ended"))
            }
        } else {
            injectSystemMessage(unavailableMsg)
        }
        passUnavailableEvent(
            withForm,
            unavailabilityData?.unavailableReason?.name  ?: UnavailableReason.Unknown.name,
            unavailableMsg
        )
    }

    /**
     * Removes the queue bar, the typing indicator and any active form fragment before the base
     * cleanup runs.
     */
    override fun clearChatUI() {
        setQueueEnable(false)
        chatDelegate?.removeCmp("liveTypingCmp", false)
        activeForm?.let {
            chatDelegate?.removeFragment(it)
        }
        super.clearChatUI()
    }

    /**
     * Clears the UI, then uses getEndedMessage: the first value is the text to inject and the
     * second decides whether cleanPrevious runs.
     */
    private fun chatEnding(postChatData: PostChatData?) {
        Log.d("BoldChatUIHandler", "event: chatEnding")
        waiting(false)
        uploader?.stop()
        clearChatUI()
        val endedMessage = getEndedMessage(postChatData?.endedReason)
        endedMessage.first?.takeIf{formListener == null}?.let {// don't show ended message while a form is pending
            Log.v(TAG_BoldChatUIHandler, "chatEnding: injecting message: $it")
            injectSystemMessage(it)
        }
        if (endedMessage.second)
            cleanPrevious()
        // The post-chat form is presented only for non-App endings that carry a form. In that case
        // "ended" is deferred until the form is submitted (handleSubmissionEvent) or cancelled
        // (handleFormCancellation).
        if (postChatData?.endedReason != EndedReason.App &&
            postChatData?.chatForm != null) {
            passStateEvent("ending")    // the form is shown before the chat is marked as ended
            presentForm(postChatData)
        } else {
            handleState(StateEvent("ended"))
        }
    }

    /**
     * Shows or removes the live typing component according to the operator's flag.
     */
    private fun operatorTyping(isTyping: Boolean) {
        Log.d("bold", "event: operatorTyping")
        if (isTyping) {
            chatDelegate?.updateCmp("liveTypingCmp", null)
        } else {
            chatDelegate?.removeCmp("liveTypingCmp")
        }
    }

    /**
     * The upload element is first offered to intercept. Only when intercept returns false does the
     * handler upload the file; its result then goes through handleUploadResults together with the
     * caller's completion.
     */
    override fun uploadFile(
        uploadInfo: FileUploadInfo,
        uploadCompletion: ((UploadResult) -> Unit)?
    ) {
        super.intercept(
            ChatElementFactory.create(
                UploadChatStatement(
                    uploadInfo,
                    scope
                )
            )
        ).takeIf { !it }?.let {
            handler.uploadFile(uploadInfo) {uploadResult ->
                handleUploadResults(uploadResult, uploadCompletion)
            }
        }
    }

    override fun changeLanguage(
        request: LanguageChangeRequest,
        callback: ((LanguageChangeResult) -> Unit)?
    ) {
        // The handler's callback may arrive off the main thread, so the result is handled via
        // runMain.
        handler.changeLanguage(request) {
            runMain {
                handleLanguageChangeResult(it, callback)
            }
        }
    }

    /**
     * User events and submission results get dedicated handling. Any other data event is forwarded
     * unchanged to the outer listener.
     */
    private fun handleDataAction(event: Event) {
        if (event is UserEvent) handleUserAction(event)
        else if (event is SubmissionResultsEvent) handleSubmissionEvent(event)
        else this.listener?.handleEvent(event.type, event)
    }

    /**
     * A "not_found_error" gets a localized description. While a form is active, an error is passed
     * on as an ErrorEvent; otherwise any returned form data is pushed to the form view model. The
     * callback always runs, but the language_changed notification is sent only on success.
     */
    private fun handleLanguageChangeResult(
        changeResult: LanguageChangeResult,
        callback: ((LanguageChangeResult) -> Unit)?
    ) {
        changeResult.error?.let { nrError ->
            if (nrError.reason == "not_found_error")
                nrError.description = getString("R.string.language_not_available")
        }
        activeForm?.let { form ->
            changeResult.error?.let {
                passEvent(ErrorEvent(it))
            } ?: changeResult.formData?.let {
                getFormViewModel().first?.onFormData(it)
            }
        }
        callback?.invoke(changeResult)
        if (changeResult.error == null) {
            this.listener?.handleEvent("notification", NotificationEvent(Notification("language_changed", changeResult.language)))
        }
    }

    /**
     * After the base handling, the "endChat" action ends the chat without forcing. Other events
     * reach the listener only when their scope is Bold or unknown.
     */
    override fun handleUserAction(event: UserEvent) {
        super.handleUserAction(event)
        if (event.action == "endChat") {
            endChat(false)
        } else {
            (if (event.scope == scope || StatementScope.UnknownScope == event.scope) event else null)?.let {
                this.listener?.handleEvent(it.type, it)
            }
        }
    }

    override fun handleActionInput(event: UserInputEvent) {
        super.handleActionInput(event)
        // The input event is forwarded to the handler under the same "user_action" name that
        // handleEvent accepts.
        handler.handleEvent("user_action", event)
    }

    /**
     * Only typing and operator-change actions are handled; any other action is dropped.
     */
    private fun handleOperatorEvent(event: OperatorEvent?) {
        event ?: return
        when (event.action) {
            "operator_typing" -> handleOperatorTyping(event)
            "operator_changed" -> handleOperatorChanged(event)
        }
    }

    private fun handleOperatorChanged(event: OperatorEvent) {
        event.operator?.let {
            operatorChanged(it)
        }
    }

    /**
     * The typing indicator changes only when typingIndication is enabled, but the listener always
     * receives the operator event.
     */
    private fun handleOperatorTyping(event: OperatorEvent) {
        (event.data as? Boolean)?.let { isTyping ->
            isTyping.takeIf { isTypingEnabled() }?.let {
                operatorTyping(it)
            }
        }
        this.listener?.handleEvent("operator", event)
    }

    /**
     * Every statement is forced into Bold scope. System statements are only injected locally and
     * are never sent to the handler. Any other message is tracked and posted only when
     * injectElement returns a non-null result.
     */
    override fun post(message: ChatStatement) {
        message.scope = scope

        if (message is SystemStatement) {
            injectElement(message) { this.cleanPrevious() }
        } else injectElement(message)?.let {
            trackEvent(BoldEventParams("KEY - First Message to Agent Sent"))
            handler.post(message)
        }
    }

    /**
     * A null argument is passed to super unchanged, with no provider stamped.
     */
    override fun trackEvent(eventParams: EventParams?) {
        eventParams?.chatProvider = chatProviderName
        super.trackEvent(eventParams)
    }

    private fun passUnavailableEvent(isFollowedByForm: Boolean, unavailableReason: String?, message: String?) {
        passEvent(UnavailableEvent(isFollowedByForm, unavailableReason ?: UnavailableReason.Unknown.name, scope, message))
    }

    /**
     * Routes by event name, and unknown names go to the base class. A cast that fails yields null,
     * which each target handler ignores. The event's postEvent callback runs after dispatch for
     * every name.
     */
    override fun handleEvent(name: String, event: Event) {
        when(name) {
            "user_action" -> {
                handleDataAction(event)
            }
            "data" -> {
                handleDataAction(event)
            }
            "state" -> {
                handleState(event as? StateEvent)
            }
            "operator" -> {
                handleOperatorEvent(event as? OperatorEvent)
            }
            "upload" -> {
                handleUploadEvent(event as? UploadEvent)
            }
            "error" -> {
                handleError(event as? ErrorEvent)
            }
            "Component" -> {
                handleCmpEvent(event as? CmpEvent)
            }
            "message" -> {
                handleMessageEvent(event as? MessageEvent)
            }
            "statement_status" -> {
                (event as? StatusEvent)?.let {
                    updateStatus(it.statement, it.status)
                }
            }
            else -> {
                super<LiveChatUIHandler>.handleEvent(name, event)
            }
        }
        event.postEvent?.invoke()
    }

    /**
     * While isPending is true, system statements are wrapped in a StickySystemElement keyed to the
     * on_chat_accepted and on_chat_end notifications. The accompanying block sends
     * clear_sticky_element. All other messages are injected as they are.
     */
    private fun handleMessageEvent(event: MessageEvent?) {
        event?.message?.let {
            if (it is SystemStatement && isPending) {
                val stickyElement =
                    StickySystemElement(
                        arrayListOf("on_chat_accepted", "on_chat_end"),
                        it
                    )
                injectElement(stickyElement) {
                    chatDelegate?.notify(Notification("clear_sticky_element")) }
            } else injectElement(it)
        }
    }

    /**
     * When the uploads strip reports idle, it is removed and its flag reset. When the queue bar
     * reports "activated", the chat is ended.
     */
    private fun handleCmpEvent(event: CmpEvent?) {
        if (event?.cmpType == "uploadsCmp") {
            if (event.state == "idle") {
                chatDelegate?.removeCmp("uploadsCmp")
                uploadsStripEnabled = false
            }
        } else if (event?.cmpType == "queueBarCmp" &&
            event.state == "activated") {
            endChat()
        }
    }

    /**
     * A successful transcript request presents the returned form; otherwise any error is handled
     * like other errors.
     */
    private fun handleUserChatTranscriptRequest() {
        handler.userTranscriptRequest { userTranscriptRequest ->
            userTranscriptRequest.data?.let {
                presentForm(it)
            } ?: userTranscriptRequest.error?.let {
                handleError(ErrorEvent(it))
            }
        }
    }

    /**
     * Restores the queue bar from a stored QueueEvent. A stored "pending_acceptance" state resumes
     * waiting for acceptance; other stored states are only logged.
     */
    override fun onResume() {
        super.onResume()
        stateStorage.get<InQueueEvent>("QueueEvent")?.run {
            setQueueEnable(true)
            notifyQueuePosition(this)
        }
        stateStorage.get<String>("StateEvent")?.run {
            // currently only pending_acceptance supported
            Log.v(TAG_BoldChatUIHandler, "stored StateEvent $this")
            if (this == "pending_acceptance") {
                waitAcceptance()
            }
        }
    }

    /**
     * Progress events without file info are dropped. Results events without results are ignored,
     * as are any other descriptions.
     */
    private fun handleUploadEvent(uploadEvent: UploadEvent?) {
        when (uploadEvent?.desc) {
            "progress" -> {
                val uploadInfo = uploadEvent.getFileUploadInfo() ?: return
                val progress = uploadEvent.progress
                handleProgressEvent(uploadInfo, progress)
            }
            "results" -> {
                uploadEvent.results?.let {
                    handleUploadResults(it)
                }
            }
        }
    }

    /**
     * Progress 0 marks an upload start: it requests the uploads strip unless the flag says it is
     * already on, and sends upload_start. Any other value becomes a ProgressNotification. The
     * delegate and the listener get the same notification on the main thread.
     */
    private fun handleProgressEvent(uploadInfo: FileUploadInfo, progress: Int) {
        Log.d("uploader", "${uploadInfo.name}: upload progress $progress%")
        context.runMain {
            Log.d(TAG_BoldChatUIHandler, "got progress event $progress, active uploads = ${uploader?.activeUploads()}")
            val uploadNotification = if (progress == 0) {
                if (!uploadsStripEnabled) {
                    chatDelegate?.updateCmp("uploadsCmp", null)
                }
                UploadNotification("upload_start", uploadInfo)
            } else ProgressNotification(uploadInfo, progress)
            chatDelegate?.notify(uploadNotification)
            this@BoldChatUIHandler.listener?.handleEvent("notification", NotificationEvent(uploadNotification))
        }
    }

    /**
     * On error, the description is rewritten and the completion invoked before upload_failed is
     * sent. On success, upload_end is sent, the uploaded file is injected, and the completion
     * runs. Both paths require result.data to be non-null.
     */
    private fun handleUploadResults(
        result: UploadResult,
        uploadCompletion: ((UploadResult) -> Unit)? = null,
        element: ChatElement? = null
    ) {
        context.runMain {
            val error = result.error
            if (error != null) {
                handleUploadError(error, result, uploadCompletion)
                chatDelegate?.notify(UploadNotification("upload_failed", result.data!!))
            } else {
                chatDelegate?.notify(UploadNotification("upload_end", result.data!!))
                result.data?.let { uploadInfo ->
                    val scope = this@BoldChatUIHandler.scope
                    // The injected element is marked non-interceptable, unlike the element
                    // uploadFile offers to intercept before starting.
                    injectElement(ChatElementFactory.create(UploadChatStatement(uploadInfo, scope))
                    .also { it.interceptable = false },)
                }
                uploadCompletion?.invoke(result)
            }
        }
    }

    /**
     * 413 maps to the oversize text. "Canceled" leaves the description untouched and only logs a
     * warning. Any other reason gets the general failure text. Example: file "a.png" with reason
     * 413 gets the description "a.png: " followed by the branded oversize message. The completion
     * is invoked in every case.
     */
    private fun handleUploadError(error: NRError, results: UploadResult, uploadCompletion: ((UploadResult) -> Unit)? = null){
        Log.i("uploader", "got upload error: $this")
        val (reasonBranding, stringRef) = when (error.reason) {
            "413" -> Pair("custom#common#chat_window#send_file_error_message_oversize", "R.string.upload_failure_size_exceeds_limit")
            "Canceled" -> {
                Log.w(TAG_BoldChatUIHandler, "uploading ${results.data?.name ?: ""} was canceled")
                Pair(null, null)
            }
            else -> {
                Pair("custom#common#chat_window#send_file_error_message", "R.string.upload_failure_general")
            }
        }

        if (reasonBranding != null && stringRef != null) {
            val fileName = results.data?.name?.let { "$it: " } ?: ""
            error.description = fileName +
                    handler.getBranding(reasonBranding, getString(stringRef))
        }
        uploadCompletion?.invoke(results)
    }

    /**
     * Input settings are filled in only when enabling with data. The hint prefers the stored hint
     * over the send_message branding. onSend posts typed text as a Bold outgoing statement.
     */
    override fun enableChatInput(enable: Boolean, cmpData: ChatInputData?) {
        if (enable && cmpData != null) {
            cmpData.voiceSettings = configureVoiceSettings(VoiceSupport.SpeechRecognition)
            cmpData.uploadEnabled = isEnabled("file_upload_ftr")
            cmpData.autocompleteEnabled = false
            cmpData.typingMonitoringEnabled = true
            // reuse the last stored hint, if any
            cmpData.inputHints.idleHint = stateStorage.get<String>("inputHint") ?: getBranding("api#chat#send_message")
            cmpData.onSend = {
                post(OutgoingStatement(it.toString(), StatementScope.BoldScope))
            }
            cmpData.inputEnabled = true
        }
        super.enableChatInput(enable, cmpData)
        // After the base call, whatever idle hint is set is stored, so the next call reuses it.
        cmpData?.inputHints?.idleHint?.let {
            stateStorage.add("inputHint", it)
        }
    }

    /**
     * Feeds the form data to the view model and observes its submission and language changes
     * through the lifecycle owner, which must then be non-null. A "canceled" state cancels with
     * the form's type. Otherwise the data is completed as a Form, and a null Form re-shows the
     * form. Both observers are then removed, so each setup handles a single submission.
     */
    private fun initFormViewModel(formData: FormData) {
        getFormViewModel().let { (model, te)->
            model?.apply {
                onFormData(formData)
                observeSubmission(te!!) {event->
                    Log.e(TAG_BoldChatUIHandler, "Got form submission event ${event?.state}")
                    formListener?.apply {
                        if (event?.state == "canceled") {
                            onCancel(formData.getFormType())
                        } else {
                            onComplete(event?.data as? Form)
                        }
                    }
                    observeSubmission(te, null)
                    observeLanguageChanges(te, null)
                }
                // Only changes that name a language are forwarded. The reply reports success as
                // error == null, with the error text or an empty string.
                observeLanguageChanges(te) {
                    Log.i(TAG_BoldChatUIHandler, "Prechat: Language change detected: [${it?.first ?: ""}]")
                    it?.takeIf { it.first != null }?.let {
                        formListener?.onLanguageRequest(LanguageChangeRequest(it.first!!, formData)) { languageChangeResult ->
                            it.second.invoke(languageChangeResult.error == null, languageChangeResult.error?.toString().orEmpty())
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the view model and lifecycle owner from the delegate's provider, or two nulls when
     * there is no delegate or provider.
     */
    private fun getFormViewModel(): Pair<ChatFormViewModel?, LifecycleOwner?> {
        return chatDelegate?.viewModelProvider?.let {
            Pair(it.first?.get(ChatFormViewModel::class.java), it.second)
        } ?: Pair(null, null)
    }

    /**
     * Waiting is always turned off. A cancelled pre-chat form reports the user cancel and the
     * "canceled" state. Post-chat and unavailability forms run their follow-up and then move to
     * "ended". Every path ends by clearing the form.
     */
    private fun handleFormCancellation(formType: String?, postBlock: (() -> Unit)?) {
        waiting(false)
        formType?.let {
            when(it) {
                "PreChatForm" -> {
                    injectSystemMessage(getString("R.string.chat_canceled_by_user"))
                    passStateEvent("canceled")
                    clearForm()
                }
                "PostChatForm", "UnavailabilityForm" -> {
                    postBlock?.invoke()
                    handleState(StateEvent("ended"))
                    clearForm()
                }
                else -> clearForm()
            }
        } ?: clearForm()
    }

    /**
     * A non-null result is submitted and tracked. For a PreChat, its fields are added to the
     * visitor info as extra data, and the account is announced to the listener. The follow-up
     * block and clearForm run even when the result is null.
     */
    fun onFormResult(result: Form?, postBlock: (() -> Unit)? = null) {
        result?.run {
            handler.submitForm(this)
            trackFormAction(this, "Submitted")
            (this as? PreChat)?.run {
                visitorInfo.addExtraData(*formFields.map {
                    Pair(
                        it.key,
                        it.value
                    )
                }.toTypedArray())
                listener?.handleEvent("data", AccountEvent(this@BoldChatUIHandler.account))
            }
        }
        postBlock?.invoke()
        clearForm()
    }

    private fun clearForm() {
        formListener = null
        activeForm = null
    }

    /**
     * Creates the form fragment for the form type and shows it as a dialog or as a fragment. If
     * the delegate fails to show it, the form is treated as cancelled. With no delegate, nothing
     * is shown and nothing is cancelled.
     */
    private fun showChatForm(chatFormData: FormData, postBlock: (() -> Unit)? = null) {
        formListener = FormCompletion(this, chatFormData, postBlock)
        initFormViewModel(chatFormData)
        activeForm = ChatForm.create(chatFormData.getFormType())
        chatDelegate?.let { delegate ->
            val shown = if (activeForm is DialogFragment) {
                delegate.showDialog(activeForm as DialogFragment)
            } else {
                activeForm?.let { delegate.showFragment(it, true) } == true
            }
            if (!shown) {
                formListener?.onCancel(chatFormData.getFormType())
            }
        }
    }

    /**
     * Does not show anything itself: it hands the form data and its FormCompletion to the outer
     * listener as a FormEvent, which decides how to display it.
     */
    private fun presentForm(chatFormData: FormData, doNext: (() -> Unit)? = null) {
        trackFormAction(chatFormData.chatForm, "Presented")
        formListener = FormCompletion(this, chatFormData, doNext)
        this.listener?.handleEvent(
            "data",
            FormEvent(chatFormData, formListener as FormListener)
        )
    }

    /**
     * Holds the UI handler weakly, so a pending form callback does not keep it alive; once it has
     * been collected, every callback does nothing.
     */
    class FormCompletion(
        uiHandler: BoldChatUIHandler,
        private val formData: FormData?,
        private val postBlock: (() -> Unit)? = null
    ) : FormListener {

        private var wHandler: WeakReference<BoldChatUIHandler> = uiHandler.weakRef()

        /**
         * A non-null result is submitted through onFormResult. A null result with form data
         * re-displays the built-in form via showChatForm.
         */
        override fun onComplete(result: Form?) {
            if (result != null) {
                wHandler.get()?.onFormResult(result, postBlock)
            } else {
                formData?.let {formData->
                    wHandler.get()?.showChatForm(formData, postBlock)
                }
            }
        }

        override fun onCancel(formType: String?) {
            wHandler.get()?.handleFormCancellation(formType, postBlock)
        }

        override fun onLanguageRequest(
            languageChangeRequest: LanguageChangeRequest,
            callback: ((LanguageChangeResult) -> Unit)?
        ) {
            wHandler.get()?.changeLanguage(languageChangeRequest, callback)
        }
    }

    /**
     * Runs on the main thread. A "chat_start_error", or any error while the handler is inactive,
     * ends waiting and is reported as unavailable with reason Error. Any other error gets a
     * default message if it has none and is passed on. Example: a non-start error while active is
     * passed on; the same error while inactive becomes unavailable.
     */
    private fun handleError(error: ErrorEvent?) {
        error?.runMain {
            Log.d("BoldChatUIHandler", "ErrorEvent: [${this.code}: ${this.message}]")
            if (!(this.code != "chat_start_error" && isActive)) {
                waiting(false)
                passUnavailableEvent(false, UnavailableReason.Error.name, this.message.defaultsTo(context, "R.string.live_chat_error"))
            } else {
                if (error.message == null)
                    error.message = getString("R.string.live_chat_error")
                passEvent(error)
            }
        }
    }

    /**
     * Only forms with a trackPrefix are tracked. The event name is that prefix followed directly
     * by the action, and fieldNumber is the number of form fields.
     */
    private fun trackFormAction(form: Form?, @TrackParamsConstants.TrackQueryParameters actionPrefix:String) {
        form?.takeIf { it.trackPrefix != null}?.let {
            trackEvent(BoldEventParams(it.trackPrefix + actionPrefix).apply {
                fieldNumber = it.formFields.size.toString()
            })
        }
    }

    /**
     * Base teardown runs first, then uploads are stopped, the handler is destructed and the
     * pending form listener is dropped.
     */
    override fun destruct() {
        super.destruct()
        Log.v(TAG_BoldChatUIHandler, ":destruct")
        uploader?.stop()
        handler.destruct()
        formListener = null
    }

    /**
     * For post-chat results, the submit message is built only without an error. Without a
     * transcript form, the key is "submitted" or "submitted_and_emailed" depending on whether an
     * email is present. With a transcript form, "emailed" is used only when an email is present.
     * The message is the branding, a space, and the email or nothing. Both submission types then
     * move to "ended".
     */
    private fun handleSubmissionEvent(event: SubmissionResultsEvent) {
        when (event.submissionType) {
            "postchatSubmission"-> {
                (event.data as? PostchatResults)?.let { pcRes->
                    val transcriptSubmissionStr = when {
                        pcRes.error != null -> null
                        !pcRes.transcriptForm -> {
                            if (pcRes.transcriptEmail == null) "api#postchat#submitted"
                            else "api#postchat#submitted_and_emailed"
                        }
                        pcRes.transcriptEmail != null -> "api#postchat#emailed"
                        else -> null
                    }
                    pcRes.submitMsg = transcriptSubmissionStr?.let {
                        "${getBranding(it)} ${pcRes.transcriptEmail ?: ""}"
                    }
                    Log.d("BoldChatUIHandler", "PostChatFormSubmission: ${pcRes.submitMsg}")
                }
                handleState(StateEvent("ended"))
            }
            "unavailabilitySubmission"-> {
                handleState(StateEvent("ended"))
            }
        }
        // Every submission event is forwarded to the listener, including types this method does
        // not handle.
        listener?.handleEvent(event.type, event)
    }

}
