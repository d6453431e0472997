/*
 * Coordinates chat sessions for one conversation fragment. Accounts are validated, optionally
 * swapped by the account provider, turned into a chat handler by type and pushed onto a stack
 * whose top handler receives the calls and user actions routed here. Events arrive through
 * handleEvent and are dispatched by name to state handling, data and form requests, notifications
 * for subscribers, or the client's ChatEventListener. Configurations are fetched per account in
 * prepare and passed to every registered ConfigurationLoaded listener, while ChatListenersHandler
 * records chat elements in the current handler's scope. After destruct, the controller is torn
 * down and startChat and restoreChat throw.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.sdkcore.model.StatementScope
import android.content.Context
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.fragment.app.Fragment
import com.garrilio.core.AccountEvent
import com.garrilio.core.ActionRequestEvent
import com.garrilio.core.ErrorEvent
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.NotificationEvent
import com.garrilio.core.OperatorEvent
import com.garrilio.core.StateEvent
import com.garrilio.core.SubmissionResultsEvent
import com.garrilio.core.UnavailableEvent
import com.garrilio.core.UploadEvent
import com.garrilio.core.UploadResult
import com.garrilio.core.Uploader
import com.garrilio.bold.boldchat.core.BoldEventTrackerHandler
import com.garrilio.core.UploaderFactory
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.async.AsyncAccount
import com.welrolix.convesationui.async.AsyncChatUIHandler
import com.welrolix.convesationui.bold.BoldChatUIHandler
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.bot.BotChatUIHandler
import com.welrolix.convesationui.fragments.NRConversationFragment
import com.welrolix.convesationui.structure.AccountListenerEvent
import com.welrolix.convesationui.structure.FormEvent
import com.welrolix.convesationui.structure.HandoverAccount
import com.welrolix.convesationui.structure.NetworkConnectivityHandler
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.components.TTSReadAlterProvider
import com.welrolix.convesationui.structure.elements.ElementModel
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.handlers.AccountInfoProvider
import com.welrolix.convesationui.structure.handlers.AccountSessionListener
import com.welrolix.convesationui.structure.handlers.BaseChatUIHandler
import com.welrolix.convesationui.structure.handlers.ChatHandler
import com.welrolix.convesationui.structure.handlers.ChatUIHandler
import com.welrolix.convesationui.structure.history.ChatElementListener
import com.welrolix.convesationui.structure.history.HistoryCallback
import com.welrolix.convesationui.structure.history.HistoryLoader
import com.welrolix.convesationui.structure.providers.ChatConfiguration
import com.welrolix.convesationui.structure.providers.ChatUIProvider
import com.welrolix.convesationui.structure.providers.ConfigurationsHandler
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.ChatChannel
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.model.BaseTrackParams
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.NotificationsDispatcher
import com.welrolix.sdkcore.utils.softRef
import com.welrolix.sdkcore.utils.data.DataManager
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val TAG_ChatController = "ChatController"

/**
 * Each scope in defaults is set unless the settings already hold a value for it. An empty map
 * changes nothing.
 */
private fun ConversationSettings.mergeChatLogRequestEnalability(defaults: Map<StatementScope, Boolean>) {
    defaults.forEach { (scope, enabled) ->
        enableChatLogRequest(scope, enabled, false)
    }
}

class ChatController private constructor(context: Context) : EventListener, ChatHandler, NetworkConnectivityHandler.ConnectivityController {

    companion object {
        private const val asyncSupported = true

        /**
         * Used for BoldChat channel hand-offs: a key that AsyncAccount.isAsync accepts becomes an
         * AsyncAccount, any other key is converted by getLiveApiKey and wrapped in a BoldAccount.
         */
        private fun createLiveAccount(apiKey: String): AccountInfo {
            return if (AsyncAccount.isAsync(apiKey)) AsyncAccount(apiKey)
            else BoldAccount(AsyncAccount.getLiveApiKey(apiKey))
        }

        /**
         * validateAccount validates this in place of a null account; validate returns an error on
         * every call, so a null account is reported through handleErrorEvent and no handler is
         * produced.
         */
        private class BadAccount : AccountInfo {
            override fun validate(): NRError? {
                return NRError("conversation_creation_error", "ServiceUnavailable",
                    "Chat with the provided account is not supported")
            }

            override val info: SessionInfo
                get() = SessionInfo()

            override val apiKey: String
                get() = ""
        }
    }

    /**
     * Client providers are kept as soft references, so the garbage collector may clear them under
     * memory pressure; the accessors below then return null and the calls that use them are
     * skipped.
     */
    private var wEntitiesProvider: SoftReference<EntitiesProvider>? = null
    private var wAccountInfoProvider: SoftReference<AccountInfoProvider>? = null
    private var wFormProvider: SoftReference<FormProvider>? = null
    private var wTTSReadAlterProvider: SoftReference<TTSReadAlterProvider>? = null
        set(value) {
            field = value
            // Pushes the new provider, or null, to the current fragment, so a provider assigned
            // after the fragment exists still reaches it.
            chatFragment?.setTTSReadAlterProvider(value?.get())
        }
    private var wChatEventListener: SoftReference<ChatEventListener>? = null

    /**
     * Fragment that displays the chat; activateChatHandler does nothing while it is null, and it
     * is cleared when the window detaches and on destruct.
     */
    internal var chatFragment: NRConversationFragment? = null
        set(value) {
            Log.d("ChatController", "set value to chatFragment $value")
            field = value
        }

    /**
     * Start or resume action deferred until the fragment reports chat_window_loaded; it runs once
     * and is then cleared, and a newer assignment replaces one that has not run yet.
     */
    private var startChatOnReady: (() -> Unit)? = null
    private var chatLoadedListener: ChatLoadedListener? = null
    /**
     * Returned as the handler for a HandoverAccount; while unset, such an account produces no
     * handler and activateHandler reports conversation_creation_error.
     */
    var handoverHandler: ChatHandler? = null
    /**
     * Main-thread scope for account activation and load notifications; it is cancelled on
     * destruct.
     */
    val coroutineScope = MainScope()

    private val configurationsHandler = ConfigurationsHandler().also {
        it.configurationSourceFactory = ConfigurationFactory
    }
    private var chatUIProvider = ChatUIProvider(context)

    private val eventsDispatcher = NotificationsDispatcher()
    /**
     * ConfigurationLoaded callbacks keyed by the simple class name of the fragment or handler that
     * registered them; prepare notifies each one, and a second registrant with the same class name
     * replaces the first.
     */
    internal val configurationUpdateListeners = mutableMapOf<String, ConfigurationLoaded>()
    /**
     * Active chat handlers, with the last one as the current handler; activating from a chat event
     * pushes the new handler above the previous one.
     */
    private val stack = arrayListOf<ChatHandler>()
    private var uploaderFactory: UploaderFactory = ChatUploaderFactory()
    /**
     * Replaced when a context_attached_to_chat_window state event carries a new Context.
     */
    private var sContext: SoftReference<Context>? = context.softRef()
    /**
     * Set when destruction begins; from then on popStack ignores state events, leaving handler
     * removal to destructAll.
     */
    private val destructionStarted = AtomicBoolean(false)

    /**
     * Records chat elements and fans element updates out to listeners; it starts with a
     * ChatRecorderImpl backed by a MapElementStorage.
     */
    private val chatListenersHandler: ChatListenersHandler = ChatListenersHandler().also {
        Log.v("ChatRecorder", "creating ChatListenersHandler and applying ChatRecorder")
        it.chatRecorder = ChatRecorderImpl().apply {
            elementStorage = MapElementStorage()
        }
    }

    /**
     * Teardown run once by destruct. Its non-null value marks the controller as usable, so once
     * destruct nulls it, startChat and restoreChat throw and wasDestructed turns true. Handlers
     * are destructed before the scope and providers are dropped.
     */
    private var whenDestructed: (() -> Unit)? = {
        destructionStarted.getAndSet(true)
        Log.e("ChatController", ":whenDestructed: destructing ChatController and all open chats.. " )
        destructAll()
        coroutineScope.cancel("ChatController destructed")
        wEntitiesProvider?.clear()
        wAccountInfoProvider?.clear()
        networkConnectivityHandler.clear()
        wFormProvider?.clear()
        wTTSReadAlterProvider?.clear()
        chatFragment?.apply {
            // Sent while a fragment is still set and before the event listener reference is
            // cleared below.
            chatEventListener?.onChatStateChanged(StateEvent("chat_window_detached"))
            chatFragment = null
        }
        wChatEventListener?.clear()

        eventsDispatcher.clear()

        DataManager.instance.clear()

        chatListenersHandler.release()

        configurationUpdateListeners.clear()
        chatLoadedListener = null
        Log.w("ChatController", "*** ChatController was destructed, and can't be reused")
    }

    val configuration: ChatConfiguration
        get() = configurationsHandler

    var chatEventListener: ChatEventListener?
        get() = wChatEventListener?.get()
        set(value) {
            wChatEventListener = value?.softRef()
        }

    private val formProvider
        get() = wFormProvider?.get()

    private val ttsReadAlterProvider: TTSReadAlterProvider?
        get() = wTTSReadAlterProvider?.get()

    private val accountInfoProvider
        get() = wAccountInfoProvider?.get()

    private val entitiesProvider
        get() = wEntitiesProvider?.get()

    /**
     * Top of the stack; with an empty stack the members that delegate to it return false or
     * UnknownScope, or do nothing.
     */
    private val currentHandler
        get() = stack.lastOrNull()

    override val context: Context?
        get() = sContext?.get()

    override val isLiveChat
        get() = currentHandler?.isLiveChat ?: false


    override val isActive: Boolean
        get() = currentHandler?.isActive ?: false

    /**
     * Forwards the change to the current handler only, as a network_connection state event in its
     * scope.
     */
    override fun connectionChanged(isConnected: Boolean) {
        currentHandler?.handleEvent("state", StateEvent("network_connection", scope, isConnected))
    }

    /**
     * Created on first use; destruct clears it, which creates it if it was never used before.
     */
    private val networkConnectivityHandler: NetworkConnectivityHandler by lazy {
        NetworkConnectivityHandler()
    }

    override fun startChat(accountInfo: AccountInfo?) {
        // Throws once destructed; a null account is ignored, otherwise the chat restarts in a new
        // fragment through restoreChat.
        requireWhenDestructed()
        accountInfo?.let {
            restoreChat(null, it)
        }
    }

    override val scope: StatementScope
        get() = currentHandler?.scope ?: StatementScope.UnknownScope

    override fun endChat(forceClose: Boolean) {
        currentHandler?.endChat(forceClose)
    }

    fun terminateChat() {
        terminateAll()
    }

    fun hasOpenChats(): Boolean {
        return stack.isNotEmpty()
    }

    /**
     * Ends every open chat from the top down with forceClose, then empties the stack; unlike
     * destructAll, handlers are not destructed and the recorder keeps its state.
     */
    private fun terminateAll() {
        Log.i("ChatController", ":terminateAll: ending all open chat and clearing stack")
        // reversed() iterates a copy, so stack changes made while a handler ends do not disturb
        // the loop; stack.clear() then removes whatever is left.
        stack.reversed().forEach {
            Log.e("ChatController", "ending ${it::class.java.name}")
            pauseChatHandler(it)
            it.endChat(true)
        }
        stack.clear()
    }

    /**
     * Stops and clears recording, then destructs every handler top-first; asReversed is a live
     * view, so removeAll empties the stack itself.
     */
    private fun destructAll() {
        Log.i("ChatController", ":clearAll: destructing all open chat and clearing stack")
        chatListenersHandler.stop()
        chatListenersHandler.clear()
        stack.asReversed().removeAll {
            destructHandler(it)
            true
        }
    }

    /**
     * Returns the teardown lambda, or throws IllegalStateException once destruct has nulled it;
     * callers use it as a guard.
     */
    private fun requireWhenDestructed(): () -> Unit =
        whenDestructed ?: error("ChatController was destructed")

    @Synchronized
    override fun destruct() {
        // runCatching swallows the exception from a second call, so repeated destructs do nothing.
        runCatching {
            requireWhenDestructed().invoke()
            whenDestructed = null
        }
    }

    override fun onPause() {
        currentHandler?.onPause()
    }

    override fun onResume() {
        currentHandler?.onResume()
    }

    /**
     * True exactly when requireWhenDestructed throws, that is after destruct has run.
     */
    val wasDestructed: Boolean
        get() { return kotlin.runCatching { requireWhenDestructed();false }.getOrDefault(true) }

    /**
     * Dispatches by event name; the handlers cast the event to the type they expect, and names not
     * listed here are ignored.
     */
    override fun handleEvent(name: String, event: Event) {
        when(name) {
            "state" -> handleStateEvent(event as StateEvent)
            "chat" -> handleChatEvent(event)
            "data" -> handleDataEvent(event)
            "message" -> Log.w(ChatController::class.java.simpleName, "got message event, why??")
            "actionRequest" -> {
                // Only ActionRequestEvent and AccountListenerEvent are handled; other action
                // request events are dropped.
                when(event) {
                    is ActionRequestEvent<*, *> -> {
                        handleActionRequests(event)
                    }
                    is AccountListenerEvent -> {
                        // Runs only while the account provider is held and is an
                        // AccountSessionListener.
                        (accountInfoProvider as? AccountSessionListener)?.let { event.listenerInvoke(it) }
                    }
                }
            }
            "Component" ->  currentHandler?.handleEvent(name, event)
            "upload" -> handleUploadingEvent(event as UploadEvent)
            "user_action" -> handleUserActionEvent(event as UserEvent)
            "operator" -> handleTrackingEvent(event as OperatorEvent)
            "error" -> {
                handleErrorEvent(event as ErrorEvent)
            }
            "notification" -> {
                handleNotificationEvent(event as NotificationEvent)
            }
        }
    }

    private fun handleActionRequests(actionRequest: ActionRequestEvent<*, *>) {
        // Only fetchRecordingsRequest is handled: it needs a current handler whose scope has chat
        // log requests enabled, and then fetches recordings with the event's parser and its
        // non-null callback.
        when (actionRequest.action) {
            "fetchRecordingsRequest" -> {
                currentHandler?.scope?.let {
                    if (configurationsHandler.conversationSettings().isChatLogRequestEnabled(it))
                        chatListenersHandler.fetch(
                            actionRequest.details as StorableElementParser<Any>,
                            actionRequest.callback!! as (Any) -> Unit
                        )
                    else {
                        Log.w(ChatController::class.java.simpleName, "ChatLogRequest is not enabled for scope ${it}")
                    }
                }
            }
        }
    }

    private fun handleTrackingEvent(event: OperatorEvent) {
        Log.d(ChatController::class.java.simpleName, "tracking notice: ${event.data}")
        // Operator events reach subscribers as a notification named after the event's action.
        eventsDispatcher.notify(Notification(event.action, event.data))
    }

    private fun handleUploadingEvent(event: UploadEvent) {
        Log.d(ChatController::class.java.simpleName, "tracking notice: ${event.data}")

        currentHandler?.handleEvent("upload", event)
    }

    private fun handleUserActionEvent(event: UserEvent) {
        // Maps clicks and upload requests to the client's listener; the phone and link actions
        // expect a String in the event data.
        when (event.action) {
            "phone_number_clicked" -> chatEventListener?.onPhoneNumberSelected(event.data as String)
            "link_clicked" -> chatEventListener?.onUrlLinkSelected(event.data as String)
            "file_upload" -> chatEventListener?.onUploadFileRequest()
        }

    }

    private fun handleNotificationEvent(event: NotificationEvent) {
        eventsDispatcher.notify(event.notification)
    }


    override fun uploadFile(
        uploadInfo: FileUploadInfo,
        uploadCompletion: ((UploadResult) -> Unit)?
    ) {
        // Without a current handler the upload is not started and uploadCompletion is not called.
        currentHandler?.uploadFile(uploadInfo, uploadCompletion)

    }

    override fun isEnabled(feature: String): Boolean {
        return currentHandler?.isEnabled(feature) ?: false
    }

    private fun handleErrorEvent(errorEvent: ErrorEvent) {
        // configuration_error is reported through chatLoadedListener as a failed load; any other
        // error goes to the event listener's onError, reusing an NRError carried in the event
        // data.
        if (errorEvent.code == "configuration_error") {
            Log.e(ChatController::class.java.simpleName, "Failed to "+
                    "load configurations: ${errorEvent.message}")

            onChatLoaded(NRError(errorEvent.code, errorEvent.message))

        } else {
            chatEventListener?.onError(errorEvent.data.let {
                if (it is NRError) it else NRError(errorEvent.code, errorEvent.message)
            })
        }
    }

    private fun handleDataEvent(event: Event) {
        when (event) {
            is AccountEvent -> {
                accountInfoProvider?.update(event.account)
            }
            is FormEvent -> {
                // When no form provider is held, the form callback completes with null.
                formProvider?.presentForm(event.formData, event.callback) ?:
                    event.callback?.onComplete(null)

            }
            is SubmissionResultsEvent -> {
                // Submission results become notifications by type; unknown types produce null and
                // nothing is dispatched.
                when(event.submissionType) {
                    "postchatSubmission" -> {
                        Notification("postchat_submission_results", event.data)
                    }
                    "unavailabilitySubmission" -> {
                        Notification("unavailability_submission_results", event.data)
                    }
                    else -> null
                }.let {
                    it?.let {
                        eventsDispatcher.notify(it)
                    }
                }

            }
        }
    }

    private fun handleChatEvent(event: Event) {
        (event.data as? ChatChannel)?.apply {
            context?.let {
                when(chatProvider) {
                    "BoldChat" -> apiKey?.run { activateWithInfo(
                        createLiveAccount(this),
                        false
                    ) }
                    "CUSTOM" -> activateWithInfo(HandoverAccount(providerConfig), false)
                }
            }
        }
    }

    override fun post(message: ChatStatement) {
        currentHandler?.post(message)
    }

    /**
     * Validates first, then activates on the main scope. With provided false and an account
     * provider held, the provider may supply another account and ActivationAccountCompletion
     * activates the result; otherwise the given account is activated directly. Each call in this
     * file passes false.
     */
    private fun activateWithInfo(account: AccountInfo, provided: Boolean = true)  {
        if (validateAccount(account)) {
            coroutineScope.launch {

                accountInfoProvider?.takeUnless { provided }?.let {
                    it.provide(
                        account,
                        ActivationAccountCompletion(account, this@ChatController)
                    )
                } ?: activateHandler(account)
            }
        }
    }

    /**
     * Also called by ActivationAccountCompletion; when no handler can be produced for the account,
     * the failure is reported as conversation_creation_error through handleErrorEvent.
     */
    internal fun activateHandler(info: AccountInfo) {
        produceChatHandler(info)?.let { activateChatHandler(it, info) } ?: run {
            Log.e(ChatController::class.java.simpleName, "Failed to create ChatHandler to this account")
            handleErrorEvent(ErrorEvent("conversation_creation_error", "illegal_state_error", "account type ${info::class.simpleName} is not recognized"))
        }
    }

    private fun validateAccount(account: AccountInfo?): Boolean {
        // An invalid account is reported through handleErrorEvent and yields false, so callers
        // skip activation.
        return (account ?: BadAccount()).validate().let {
            if (it != null) {
                Log.e(ChatController::class.java.simpleName, "Can't activate chat, with the provided account")
                handleErrorEvent(ErrorEvent(it))
                false
            } else true
        }
    }


    private fun produceChatHandler(
        account: AccountInfo): ChatHandler? {
        // Handlers are created by account type and need a context; a missing context or an unknown
        // type gives null.
        return when (account) {
            is BotAccount -> produceBotHandler(account)
            is BoldAccount -> produceBoldHandler(account)
            is AsyncAccount -> produceAsyncHandler(account)
            is HandoverAccount -> handoverHandler
            else -> null
        }
    }

    @Deprecated("Was replaced with `ChatController.restoreChat` method.", ReplaceWith("restoreChat(Fragment?, Account?)"))
    fun onChatFragmentRestored(fragment: Fragment, account: AccountInfo) {
        restoreChat(fragment, account)
    }

    fun onChatInterruption() {
        currentHandler?.handleEvent("notification", NotificationEvent(Notification("chat_interruption")))
    }

    /**
     * With an account, starts over: a fragment is set up, every open handler is destructed,
     * configurations are fetched and the account is activated. Without one, the given or a new
     * fragment is attached to the current handler, which resumes once the window loads. Throws
     * once destructed.
     */
    fun restoreChat(fragment: Fragment? = null, account: AccountInfo? = null) {
        requireWhenDestructed()

        when {
            account != null -> {
                Log.d(ChatController::class.java.simpleName, "restoreChat: clear open and create handler to start chat with account ${account::class.java.simpleName}")
                initFragment(fragment)
                destructAll()
                prepare(account, configurationsHandler.baseSettings)
                activateWithInfo(account, false)
            }

            else -> currentHandler?.let {
                Log.d(ChatController::class.java.simpleName, "restoreChat: connecting fragment and resuming current ${it::class.java.simpleName} handler")
                initFragment(fragment)

                // The handler is re-initialised without a configurations handler, so its
                // configuration listener is not registered again.
                chatFragment?.setChatHandler(
                    (it as? ChatUIHandler)?.run { this.init() } ?: it
                )

                // Reports the load from a coroutine on the main scope.
                coroutineScope.launch {
                    onChatLoaded()
                }
                startChatOnReady = { resumeChatHandler() }
            } ?: run {
                // Reached when neither an account nor an open handler exists; the client gets an
                // illegal_state_error.
                Log.e(ChatController::class.java.simpleName, "restoreChat: Can't restore chat with the available components")
                chatEventListener?.onError(NRError("illegal_state_error", "There are not chats to restore"))
            }
        }
    }

    fun restoreChat() = restoreChat(null, null)

    fun restoreChat(fragment: Fragment) = restoreChat(fragment, null)

    private fun initFragment(fragment: Fragment?) {
        // A fragment that is not an NRConversationFragment, or null, is replaced by a new
        // instance.
        chatFragment = (fragment as? NRConversationFragment)
            ?: NRConversationFragment.newInstance()
        initChatFragment()
    }

    fun setTTSReadAlterProvider(provider: TTSReadAlterProvider? = null) {
        // A null provider clears the held reference, which also clears it on the current fragment.
        if (provider != null)
            wTTSReadAlterProvider = provider.softRef()
        else {
            this.wTTSReadAlterProvider?.clear()
            this.wTTSReadAlterProvider = null
        }
    }

    private fun produceBotHandler(account: BotAccount): ChatHandler? {
        return context?.let {
            BotChatUIHandler(it, account).apply {
                uiProvider = chatUIProvider.botUiProvider
                setEntitiesProvider(this@ChatController.entitiesProvider)
            }
        }
    }

    private fun produceBoldHandler(
        account: BoldAccount
    ): BoldChatUIHandler? {
        return context?.let {
            BoldChatUIHandler(it, account).apply {
                uiProvider = chatUIProvider.boldUiProvider
                uploader = uploaderFactory.create(scope) as Uploader
                // reuse the event tracker of the most recent handler that has one, else a Bold one
                val tracker = stack.asReversed()
                    .firstNotNullOfOrNull {
                        (it as? BaseChatUIHandler)?.eventTracker
                    }
                eventTracker = tracker ?: BoldEventTrackerHandler(BaseTrackParams())
            }
        }
    }

    private fun produceAsyncHandler(account: AsyncAccount): AsyncChatUIHandler?
            = context?.let {
        AsyncChatUIHandler(it, account)
    }

    fun setChatLoadedListener(listener: ChatLoadedListener?) {
        this.chatLoadedListener = listener
    }

    private fun activateChatHandler(handler: ChatHandler, accountInfo: AccountInfo? = null) {
        // Nothing happens while no fragment is set; the handler is then neither pushed nor
        // started.
        chatFragment?.let { conFragment ->
            pauseChatHandler()

            Log.d("ChatRecorder", "activating handler ${handler::class.java.name} stopping chat recordings")
            // Recording stops while handlers switch; it restarts in the new scope when the started
            // state event arrives.
            chatListenersHandler.stop()
            stack.add(handler)
            // Events from the handler come back to handleEvent here.
            handler.setListener(this)

            // UI handlers are initialised with the configurations handler, which registers their
            // ConfigurationLoaded listener.
            val handlerToSet = (handler as? ChatUIHandler)?.init(configurationsHandler) ?: handler
            conFragment.setChatHandler(handlerToSet)

            val action: () -> Unit = ChatStartAction(conFragment, handler, accountInfo)

            // Starts at once if the fragment is ready; otherwise the start waits for
            // chat_window_loaded.
            if (conFragment.isReady) {
                action()
            } else {
                startChatOnReady = { action.invoke() }
            }
        }
    }


    private fun customSettings(customSettings: ConversationSettings) {
        // Read as baseSettings by prepare, so it only affects builds and restores that happen
        // after it is set.
        configurationsHandler.baseSettings = customSettings
    }

    /**
     * Binds a UI handler to the current fragment's delegate and to the recorder; chatFragment must
     * be set, or the !! throws.
     */
    private fun ChatUIHandler.init(
        configurationsHandler: ConfigurationsHandler? = null
    ): ChatUIHandler {
        val chatFragment = chatFragment!!

        setChatDelegate(chatFragment.chatDelegate)

        // setConfigurationProvider may return a listener; only a non-null one is stored.
        configurationsHandler?.let { setConfigurationProvider(it) }?.let {
            Log.v(ChatController::class.java.simpleName, "ChatUIHandler.init: adding ${this::class.java.simpleName}:${it::class.java.name} as listener")
            configurationUpdateListeners[this::class.java.simpleName] = it
        }

        setChatElementListener(chatListenersHandler)

        return this
    }

    /**
     * Wires the controller's configurations, UI provider, TTS provider, event listener and history
     * loader into the fragment; with no fragment it only logs. The history provider must be a
     * HistoryLoader, or the cast below throws.
     */
    private fun initChatFragment() {
        val fragment = chatFragment ?: run {
            Log.e("ChatController", "initChatFragment but chatFragment is null")
            return
        }

        fragment.setConfigurationProvider(configurationsHandler)?.let {
            configurationUpdateListeners[fragment::class.java.simpleName] = it
        }
        fragment.setChatUIProvider(chatUIProvider)
        ttsReadAlterProvider?.let { fragment.setTTSReadAlterProvider(it) }
        fragment.setEventListener(this)
        (chatListenersHandler.historyProvider as HistoryLoader).apply {
            // The preload count comes from the HistoryPreLoad feature default and may be null.
            fragment.setHistoryLoader(
                this,
                UiConfigurations.FeaturesDefaults.getDefault("HistoryPreLoad") as Int?)
        }
    }

    /**
     * State events drive the stack: recording starts on started, handlers are popped on canceled,
     * ended or Unavailable, and deferred starts run on chat_window_loaded. Other states pass
     * straight to the listener.
     */
    private fun handleStateEvent(event: StateEvent) {
        Log.d(ChatController::class.java.simpleName, "handleStateEvent: got state ${event.state}")
        when (event.state) {
            "started" -> {
                onChatStarted()
                // A started event with no handler on the stack is not passed on to the listener.
                currentHandler ?: return
                chatEventListener?.onChatStateChanged(event)
            }
            "canceled" -> {
                // Pops only when the canceled scope is on top; the listener is not notified.
                popStack(event.scope)
            }
            "context_attached_to_chat_window" -> {
                val nContext = event.data as? Context?: return
                // Monitoring is cleared before the new context is stored and every stacked handler
                // is told, and it is then bound to this controller again.
                networkConnectivityHandler.clear()
                sContext = nContext.softRef()
                stack.forEach {
                    it.handleEvent("state", event)
                }
                networkConnectivityHandler.setController(this)
            }
            "ended",
            "Unavailable" -> {
                // An UnavailableEvent followed by a form keeps its handler on the stack; the
                // listener is notified in every case.
                if ((event as? UnavailableEvent)?.isFollowedByForm != true)
                    popStack(event.scope)
                chatEventListener?.onChatStateChanged(event)

            }
            "chat_window_loaded" -> {
                // Runs the deferred start once; a handler activated before the fragment was ready
                // starts here.
                startChatOnReady?.invoke()
                startChatOnReady = null
                currentHandler ?: return
                chatEventListener?.onChatStateChanged(event)
            }
            "chat_window_detached" -> {
                // Drops the fragment and its configuration listener before clearing network
                // monitoring and notifying the listener.
                releaseChatFragment()
                onWindowDetached()
            }
            else -> chatEventListener?.onChatStateChanged(event)
        }
    }

    private fun releaseChatFragment() {
        chatFragment?.let {
            configurationUpdateListeners.remove(it::class.java.simpleName)
        }
        chatFragment = null
    }

    /**
     * Starts recording in the current handler's scope, or UnknownScope when no handler exists;
     * ChatListenersHandler clears earlier records only when the scope changes.
     */
    private fun onChatStarted() {
        Log.v("ChatRecorder", "onChatStarted: starting chatRecorder with scope ${currentHandler?.scope}")
        chatListenersHandler.start(currentHandler?.scope ?: run {
            Log.w("ChatRecord", "!!!! starting record without a handler")
            StatementScope.UnknownScope
        }
        )
    }

    /**
     * Needs a fragment: the listener receives a ChatLoadResponse with it and the error, which is
     * null on success; with no fragment only a log line results.
     */
    private fun onChatLoaded(error: NRError? = null) {
        chatFragment?.let {
            Log.d(ChatController::class.java.simpleName, "passing chatLoaded")
            chatLoadedListener?.onComplete(ChatLoadResponse(it, error)) } ?:
        Log.e(ChatController::class.java.simpleName, "!!! Something went wrong. Got onChatLoaded but chat fragment is null")
    }

    /**
     * Removes the top handler if it owns the given scope. Example: with a bot handler under a live
     * handler, an ended event for the live scope destructs the live handler, rebinds the fragment
     * to the bot handler and resumes it, restarting recording in the bot scope.
     */
    private fun popStack(scope: StatementScope) {
        if (destructionStarted.get()) return
        // Events for handlers below the top are ignored.
        if (stack.isEmpty() || stack[stack.size - 1].scope != scope) {
            Log.d(ChatController::class.java.simpleName, "popStack: handlers with scope $scope is not the last handler")
            return
        }

        Log.d(ChatController::class.java.simpleName, "popStack: removing handler with scope ${scope}")
        destructHandler(stack.removeAt(stack.size - 1))
        // Recording of the removed chat stops and its records are cleared before the next handler
        // resumes.
        chatListenersHandler.stop()
        chatListenersHandler.clear()

        if (stack.size > 0) {
            val top = stack[stack.size - 1]
            chatFragment?.let {
                it.setChatHandler(top)
                (top as? ChatUIHandler)?.setChatDelegate(it.chatDelegate)
            }
            resumeChatHandler()
        } else {
            // With no handler left the client sees idle, the input component is disabled and the
            // fragment loses its handler.
            chatEventListener?.onChatStateChanged(StateEvent("idle"))
            chatFragment?.apply {
                chatDelegate.updateCmp("chatInputCmp", ChatInputData().apply {
                    inputEnabled = false
                })
                setChatHandler(null)
            }
        }
    }

    /**
     * The configuration listener is removed by class name before the handler is destructed.
     */
    private fun destructHandler(chatHandler: ChatHandler) {
        configurationUpdateListeners.remove(chatHandler::class.java.simpleName)
        chatHandler.destruct()
    }

    fun subscribeNotifications(subscriber: Notifiable, vararg notifications: String) {
        // The subscriber receives only the notification names listed here.
        eventsDispatcher.register(subscriber, ArrayList(notifications.asList()))
    }

    fun unsubscribeNotifications(subscriber: Notifiable) {
        eventsDispatcher.unregister(subscriber)
    }

    private fun onWindowDetached() {
        networkConnectivityHandler.clear()
        chatEventListener?.onChatStateChanged(StateEvent("chat_window_detached"))
    }

    private fun pauseChatHandler(handler: ChatHandler? = null) {
        (handler ?: currentHandler)?.onPause()
    }

    /**
     * Resuming also restarts recording for the current scope; both helpers default to the top
     * handler.
     */
    private fun resumeChatHandler(handler: ChatHandler? = null) {
        onChatStarted()
        (handler ?: currentHandler)?.onResume()
    }

    /**
     * Applies the given settings, if any, then fetches configurations for the account; the result
     * is passed on unless the failure is a missing server connection.
     */
    private fun prepare(account: AccountInfo, settings: ConversationSettings?) {
        settings?.let { configurationsHandler.setConversationSettings(it) }

        configurationsHandler.fetchConfigurations(account, object : ConfigurationLoaded {
            override fun onComplete(result: DataStructure<Boolean>) {

                // loading is not completed while the server connection is not available
                result.error?.takeIf {
                    it.isServerConnectionNotAvailable()
                } ?: run {

                    (UiConfigurations.FeaturesDefaults.getDefault("FetchChatLogRequest") as Map<StatementScope, Boolean>?)?.let {
                        // Per-scope chat log request defaults from the FetchChatLogRequest feature
                        // default are merged into the settings.
                        configurationsHandler.conversationSettings().mergeChatLogRequestEnalability(
                            it
                        )
                    }

                    // With no context, speech counts as unavailable and voice support is set to
                    // None.
                    val speechIsAvailable = context?.let { SpeechRecognizer.isRecognitionAvailable(it) } == true

                    Log.i(ChatController::class.java.simpleName, "Speech recognition is ${"not".takeIf { !speechIsAvailable } ?: ""} available")

                    if (!speechIsAvailable) {
                        configurationsHandler.conversationSettings().voiceSettings(VoiceSettings(VoiceSupport.None))
                    }

                    // Every registered fragment and handler listener gets the same result.
                    configurationUpdateListeners.values.forEach {
                        Log.i(ChatController::class.java.simpleName, "passing ConfigurationLoaded to $it")
                        it.onComplete(result)
                    }

                    // Before the load is reported, the error's code is replaced by its reason when
                    // a reason is present.
                    onChatLoaded(
                        result.error?.apply { errorCode = reason ?: errorCode }
                    )
                }

            }
        })

    }

    /**
     * A null listener falls back to the empty listener; the property delegate swaps the
     * registrations in ChatListenersHandler.
     */
    fun setChatElementListener(listener: ChatElementListener?) {
        chatListenersHandler.historyProvider = listener ?: ChatListenersHandler.emptyElementListener
    }

    /**
     * Settings, the UI provider, the TTS provider and the account provider are read during build,
     * so set them before calling it.
     */
    class Builder(context: Context) {
        private val chatController = ChatController(context)

        init {
            // A fresh fragment exists from the start, so build can wire it before any chat starts.
            chatController.chatFragment = NRConversationFragment.newInstance()
        }

        fun entitiesProvider(
            provider: EntitiesProvider
        ): Builder {
            chatController.wEntitiesProvider = provider.softRef()
            return this
        }

        fun chatElementListener(listener: ChatElementListener): Builder {
            chatController.setChatElementListener(listener)
            return this
        }

        /**
         * A null provider keeps the ChatUIProvider created with the controller.
         */
        fun chatUIProvider(provider: ChatUIProvider?): Builder {
            provider?.let {
                chatController.chatUIProvider = it
            }
            return this
        }

        fun chatHandoverHandler(handler: ChatHandler): Builder {
            chatController.handoverHandler = handler
            return this
        }

        fun conversationSettings(conversationSettings: ConversationSettings): Builder {
            chatController.customSettings(conversationSettings)
            return this
        }

        fun chatEventListener(listener: ChatEventListener): Builder {
            chatController.chatEventListener = listener
            return this
        }

        fun formProvider(provider: FormProvider): Builder {
            chatController.wFormProvider = provider.softRef()
            return this
        }

        fun ttsReadAlterProvider(provider: TTSReadAlterProvider): Builder {
            chatController.wTTSReadAlterProvider = provider.softRef()
            return this
        }

        fun accountProvider(provider: AccountInfoProvider
        ): Builder {
            chatController.wAccountInfoProvider = provider.softRef()
            return this
        }

        @JvmOverloads
        fun build(account: AccountInfo, loadListener: ChatLoadedListener? = null): ChatController {
            Log.i(ChatController::class.java.simpleName, "*** ChatController is being created")
            chatController.apply {
                if (validateAccount(account)) {
                    initChatFragment()
                    chatLoadedListener = loadListener
                    prepare(account, configurationsHandler.baseSettings)
                    activateWithInfo(account, false)
                }
            }
            return chatController
        }
    }

    /**
     * Fans chat element events out to registered listeners under a lock, forwards history fetches
     * to historyProvider and recording control to chatRecorder; both of these are also registered
     * as listeners through their delegates.
     */
    class ChatListenersHandler: ChatRecorder {

        companion object {
            val emptyChatRecorder = object : ChatRecorder {}
            val emptyElementListener = object :
                ChatElementListener {}
        }

        /**
         * Scope of the last start; a start in a different scope clears the recorder first.
         */
        private var recordingScope: StatementScope = StatementScope.UnknownScope
        private val listeners = mutableListOf<ChatElementListener>()

        var historyProvider: ChatElementListener by registerDelegate(emptyElementListener)
        internal var chatRecorder: ChatRecorder by registerDelegate(emptyChatRecorder)


        // keeps the currently assigned listener registered for element updates
        private fun <T : ChatElementListener> registerDelegate(listener: T): ReadWriteProperty<Any?, T> {

            // Each assignment unregisters the previous value and registers the new one, even when
            // they are the same object.
            return Delegates.observable(listener) { _, oldValue, newValue ->
                unregister(oldValue)
                register(newValue)
            }
        }

        /**
         * Example: start(A) twice keeps A's records, while a following start(B) clears them before
         * recording B.
         */
        override fun start(scope: StatementScope) {
            if (this.recordingScope != scope)
                chatRecorder.clear()

            this.recordingScope = scope
            chatRecorder.start(scope)
        }

        override fun stop() {
            chatRecorder.stop()
        }

        override fun clear() {
            chatRecorder.clear()
        }

        fun register(listener: ChatElementListener) {
            synchronized(listeners) {
                Log.d(
                    "ChatRecorder",
                    "ChatListenersHandler: register: listener, $listener"
                )
                listeners.add(listener)
            }
        }

        fun unregister(listener: ChatElementListener) {
            synchronized(listeners) {
                Log.d("ChatRecorder", "ChatListenersHandler: unregister: listener, $listener")
                listeners.remove(listener)
            }
        }

        /**
         * Only historyProvider decides interception; other listeners are not asked.
         */
        override fun intercept(element: ElementModel): Boolean {
            return historyProvider.intercept(element)
        }

        /**
         * Listeners are called in registration order while the lock is held.
         */
        override fun onReceive(item: StorableChatElement) {
            synchronized(listeners) {
                Log.v("ChatRecorder", "ChatListenersHandler: onReceive: ${item.id}")
                listeners.forEach {
                    it.onReceive(item)
                }
            }
        }

        @Deprecated("timestamp -> id")
        override fun onRemove(timestamp: Long) {
            super.onRemove(timestamp)
        }

        override fun onRemove(id: String) {
            synchronized(listeners) {
                Log.v("ChatRecorder", "ChatListenersHandler: onRemove:")
                listeners.forEach {
                    it.onRemove(id)
                }
            }
        }

        @Deprecated("timestamp -> id")
        override fun onUpdate(timestamp: Long, element: StorableChatElement) {
            super.onUpdate(timestamp, element)
        }

        override fun onUpdate(id: String, item: StorableChatElement) {
            synchronized(listeners) {
                Log.v("ChatRecorder", "ChatListenersHandler: onUpdate:")
                listeners.forEach {
                    it.onUpdate(id, item)
                }
            }
        }

        override fun onFetch(from: Int, direction: Int, callback: HistoryCallback?) {
            Log.v("ChatRecorder", "ChatListenersHandler:onFetch: [from:$from], [direction:$direction]")
            historyProvider.onFetch(from, direction, callback)
        }

        /**
         * Fetches through chatRecorder only, passing each result on to callback.
         */
        override fun <T> fetch(parser: StorableElementParser<T>, callback: (T) -> Unit) {
            Log.v("ChatRecorder", "ChatListenersHandler: fetchRecordings:")
            chatRecorder.fetch(parser) {
                callback.invoke(it)
            }
        }

        /**
         * Resetting the two properties afterwards registers the empty listener and recorder again,
         * so listeners ends up holding just those two.
         */
        override fun release() {
            Log.v("ChatRecorder", "ChatListenersHandler: release:")
            chatRecorder.release()
            listeners.clear()
            historyProvider = emptyElementListener
            chatRecorder = emptyChatRecorder
        }
    }
}
