/*
 * Base for chat handlers that drive a chat window: it keeps weak references to a delegate and a
 * context, routes incoming events, and forwards chat elements both to the delegate for display and
 * to a history listener. Element inject, update and remove calls are skipped while paused and
 * otherwise run on the main thread, with the delegate told first and the listener second. Voice
 * input is wired in stages: configureVoiceSettings fills voiceSettings, enableChatInput calls
 * enableTTS, which installs updateTTSCmp, and handleActionInput and onResume then drive it. After
 * destruct the UI component is removed, state is cleared and uiScope is cancelled.
 */
package com.welrolix.convesationui.structure.handlers

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import com.garrilio.core.NotificationEvent
import com.garrilio.core.StateEvent
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.bot.ChatTTSParser
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.UserInputEvent
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.ElementModel
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.elements.SystemChatElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import com.welrolix.convesationui.structure.history.ChatElementListener
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.EventParams
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.getStringResource
import com.welrolix.sdkcore.utils.log
import com.welrolix.sdkcore.utils.runMain
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseChatUIHandler(context: Context) : BaseChatHandler(), ChatUIHandler, ChatElementHandler {

    /**
     * Because this is weak, the handler does not keep the delegate alive; the getter also yields
     * null when the delegate reports canDelegate false, so every chatDelegate?. call below
     * silently does nothing in either case.
     */
    private var wChatDelegate:WeakReference<ChatDelegate>? = null
    var chatDelegate:ChatDelegate?
        get() = wChatDelegate?.get()?.takeIf { it.canDelegate }
        @JvmName("chatDelegate")
        protected set(value) { wChatDelegate = value?.weakRef() }

    /**
     * Cancelled in destruct, so anything launched on it stops when the handler is torn down.
     */
    protected val uiScope = MainScope()

    /**
     * Replaced when a "context_attached_to_chat_window" state carries a Context, and cleared in
     * destruct; getString falls back to raw names once it reads null.
     */
    private var wContext: WeakReference<Context>? = context.weakRef()
    protected var context
        get() = wContext?.get()
        @JvmName("context")
        set(value) { wContext = value?.weakRef() }

    /**
     * Receives "inputSource" whenever the voice component reports its "Active" key, and is emptied
     * in destruct.
     */
    protected var stateStorage = StateStorage()
    protected var activeForm: Fragment? = null

    protected var elementsListener: ChatElementListener? = null

    private val ttsParser = ChatTTSParser(context)
    /**
     * Stays null until enableTTS runs with enableVocToVoc set, so before then handleActionInput
     * and onResume send nothing to the voice component.
     */
    private var updateTTSCmp: ((String,Any)->Unit)? = null

    protected var inputSource: InputMethod = InputMethod.None

    var voiceSettings:VoiceSettings = VoiceSettings(VoiceSupport.None)

    protected open fun enableTTS(){

        if (voiceSettings.enableVocToVoc) {

            // Every key is forwarded as a pair to the "VoiceConversation" component; the "Active"
            // key is also recorded in stateStorage first.
            updateTTSCmp = { key,value ->

                if (key == "Active")
                    stateStorage.add("inputSource", value)

                chatDelegate?.updateCmp("VoiceConversation", key to value)
            }

            // Hands the parser to the component right away, so it is in place before any "Active"
            // update arrives.
            updateTTSCmp?.invoke("parser",ttsParser)
        }
    }

    protected fun configureVoiceSettings(desiredSupport:VoiceSupport):VoiceSettings{

        // Falls back to VoiceSupport.None when no feature default is registered.
        val default = UiConfigurations.FeaturesDefaults.getDefault("VoiceSupport") as VoiceSupport? ?: VoiceSupport.None
        // Provider settings are used only when present and not empty; otherwise fresh settings are
        // built from the default.
        val settingsFromConfig = (configurationProvider?.voiceSettings?.takeIf { !it.isEmpty() }?.clone() as? VoiceSettings) ?: VoiceSettings(default)

        // The desired support replaces the configured one only when the configured value contains
        // it; otherwise the configured value stays as is.
        settingsFromConfig.voiceSupport?.run {
            if (contains(desiredSupport))
                settingsFromConfig.voiceSupport = desiredSupport
        }

        return settingsFromConfig.also {
            voiceSettings = it
        }
    }

    /**
     * The base teardown runs first, then destructUI, which still needs the delegate reference, and
     * only then are state, context and listener dropped and the scope cancelled.
     */
    override fun destruct() {
        super<BaseChatHandler>.destruct()

        destructUI()
        stateStorage.clear()
        chatStarted = false
        wContext?.clear()
        elementsListener = null
        uiScope.cancel()
    }

    override fun setChatElementListener(listener: ChatElementListener?) {
        elementsListener = listener
    }

    private fun destructUI() {

        // The voice component is fully removed rather than hidden, and this must happen before the
        // weak reference is cleared below, since the getter reads null afterwards.
        chatDelegate?.run {
            removeCmp("VoiceConversation", onlyHide = false)
        }

        wChatDelegate?.clear()
    }

    override fun setChatDelegate(delegate: ChatDelegate) {
        chatDelegate = delegate
    }

    /**
     * Only announces the "preparing" state; accountInfo is not used here.
     */
    override fun startChat(accountInfo: AccountInfo?) {
        passStateEvent("preparing")
    }


    @Deprecated(
        message = "This method is deprecated",
        replaceWith = ReplaceWith("ChatInputViewProvider.handleActionInput(event: UserInputEvent)"),
        level = DeprecationLevel.WARNING
    )
    protected open fun handleActionTyping(event: UserInputEvent) {
         handleActionInput(event)
    }

    protected open fun handleActionInput(event: UserInputEvent) {

        // Non-None inputs are merged into the current source with plus, so earlier inputs stay
        // part of it; inputSource itself is not reset when status is 2.
        if (event.input != InputMethod.None)
            inputSource = inputSource.plus(event.input)

        // status 2 switches the active input back to none
        inputSource.run {
            updateTTSCmp?.invoke("Active", if (event.status != 2) this else InputMethod.None)
        }
    }

    /**
     * UserEvents go to handleUserAction, notifications go straight to the delegate, and every
     * other event goes to the base handler.
     */
    override fun handleEvent(name: String, event: Event) {

        when (event) {
            is UserEvent -> handleUserAction(event)
            is NotificationEvent -> chatDelegate?.notify(event.notification)
            else -> super<BaseChatHandler>.handleEvent(name, event)
        }
    }

    protected open fun handleUserAction(event: UserEvent) {

        (event as? UserInputEvent)?.run { handleActionInput(this) } ?: deactivateVoice()
    }

    protected open fun handleState(event: StateEvent?) {

        // Only "ended" and "context_attached_to_chat_window" are acted on; a null event, a null
        // state or any other state is ignored.
        event?.state?.apply {

            when (this) {

                "ended" -> {
                    // The input component is reset to empty ChatInputData on the main thread
                    // before the ended state is passed on with this handler's scope.
                    chatDelegate?.runMain { updateCmp("chatInputCmp", ChatInputData()) }

                    event.scope = scope
                    passStateEvent(event)
                }
                "context_attached_to_chat_window" -> {
                    (event.data as? Context)?.let{
                        context = it
                    }
                }
            }
        }
    }

    /**
     * Null params are ignored, and nothing is tracked when no eventTracker is set.
     */
    open fun trackEvent(eventParams: EventParams?) {
        eventParams?.apply {
            eventTracker?.trackEvent(this)
        }
    }

    /**
     * Enabling reinstalls the TTS hook before showing the input with cmpData, which may be null;
     * disabling removes the input component with the true flag.
     */
    open protected fun enableChatInput(enable:Boolean = true, cmpData: ChatInputData? = null){

        runMain {

            if (enable){
                enableTTS()
                chatDelegate?.updateCmp("chatInputCmp",cmpData)
            }
            else
                chatDelegate?.removeCmp("chatInputCmp",true)

        }
    }

    /**
     * Removes every element whose isRemovable returns true; nothing happens while paused.
     */
    protected fun cleanPrevious() {
        if (!paused)
            runMain {
                chatDelegate?.removeElements{ it.isRemovable() }
            }
    }

    /**
     * With context gone or the resource missing, the name is returned; with args the fallback
     * joins them, so getString("greet", "x", "y") without a resource gives "greet: x y".
     */
    fun getString(name: String,vararg formatArgs:String): String {

        return context?.run {
            if (formatArgs.isEmpty()) getStringResource(name)?.toString() ?: name
            else getStringResource(name, *formatArgs) ?: "$name: ${formatArgs.joinToString(" ")}"
        } ?: name
    }

    protected fun injectSystemMessage(message:String) {
        injectElement(SystemChatElement(
            content = message,
            scope = scope
        ))
    }

    /**
     * When the inherited default returns an element, it is shown and stored through the private
     * overload; a null result means nothing is injected.
     */
    override fun injectElement(element: ChatElement, preInject: (() -> Unit)?): ChatElement? {

        return super<ChatElementHandler>.injectElement(element, preInject)?.also {
            injectElement(it,false)
        }
    }

    /**
     * Only interceptable elements are offered to the listener, and a true answer from it means the
     * element is consumed; without a listener nothing is intercepted.
     */
    override fun intercept(element: ChatElement): Boolean {

        if (element.interceptable)
            elementsListener?.let { listener ->
                if (listener.intercept(element as ElementModel))
                    return true
            }

        return false
    }

    /**
     * Resets the merged input source and asks the delegate, by notification, to stop voice.
     */
    protected fun deactivateVoice() {

        inputSource = InputMethod.None
        chatDelegate?.notify(Notification("voice_stop_request"))
    }


    /**
     * Inline options are persisted before display; storeOnly skips the delegate but still feeds
     * the listener, which only receives StorableChatElements whose isStorageReady is true.
     */
    private fun injectElement(element: ChatElement, storeOnly:Boolean) {

        if (!paused) {
            runMain {
                (element as? OptionsChatElement)?.persistInlineOptions()

                if (!storeOnly) {
                    Log.v(TAG_BaseChatUIHandler, ":injectElement: handler:${javaClass.simpleName} injecting ${element.content.log(0)}")
                    chatDelegate?.injectElement(element)
                }

                elementsListener?.let { l ->
                    (element as? StorableChatElement)?.run {
                        if (this.isStorageReady)
                            this else null
                    }?.apply {
                        Log.v(TAG_BaseChatUIHandler, ":injectElement: passing element to listener ${element.content.log(0)}")
                        l.onReceive(this)
                    }
                }
            }
        }
    }

    @Deprecated(message = "This method is no longer in use. We're using ids instead of timestamp to identify items",
        replaceWith = ReplaceWith(
            "BaseChatUIHandler:updateStatus(id: String, content: String, timestamp: Long, @StatementStatus status: Int)",
            "com.welrolix.convesationui.structure.handlers.BaseChatUIHandler"
        ))
    /**
     * No sId is set on the statement here, unlike the id-based overload; the wrapped element goes
     * through the element overload below, which sets status again and updates by that element's
     * id.
     */
    protected fun updateStatus(
        content: String,
        timestamp: Long,
        status: Int
    ) {

        OutgoingStatement(text = content,
                timestamp = timestamp,
                scope = scope).apply {
            updateStatus(LocalChatElement(statement = this, status = status), status)
        }
    }

    protected fun updateStatus(
        id: String,
        content: String,
        timestamp: Long,
        status: Int
    ) {
        // Setting sId to the given id lets the rebuilt element replace the existing item with that
        // id.
        val chatEle = OutgoingStatement(text = content,
            timestamp = timestamp,
            scope = scope).apply { sId = id }

        updateElement(id, LocalChatElement(statement = chatEle, status = status))
    }

    /**
     * Status is set on the passed element itself before it is updated by its own id.
     */
    override fun updateStatus(chatElement: ContentChatElement, status: Int) {
        val id = chatElement.id
        chatElement.status = status
        updateElement(id, chatElement)
    }

    @Deprecated(message = "This method is no longer in use. We're using ids instead of timestamp to identify items")
    override fun updateElement(timestamp: Long, chatElement: ChatElement?) {
        if (!paused) {
            runMain {
                Log.v(TAG_BaseChatUIHandler, "updateElement: $chatElement")
                chatDelegate?.updateElement(timestamp, chatElement)

                elementsListener?.let { l ->
                    (chatElement as? StorableChatElement)?.run {
                        if (this.isStorageReady)
                            this else null
                    }?.apply {
                        l.onUpdate(this.timestamp, this)
                    }
                }
            }
        }
    }

    /**
     * A null chatElement still reaches the delegate, but the listener only hears of storage-ready
     * StorableChatElements.
     */
    override fun updateElement(id: String, chatElement: ChatElement?) {
        if (!paused) {
            runMain {
                Log.v(TAG_BaseChatUIHandler, "updateElement: $chatElement")
                chatDelegate?.updateElement(id, chatElement)

                elementsListener?.let { l ->
                    (chatElement as? StorableChatElement)?.run {
                        if (this.isStorageReady)
                            this else null
                    }?.apply {
                        l.onUpdate(this.id, this)
                    }
                }
            }
        }
    }

    @Deprecated(message = "This method is no longer in use. We're using ids instead of timestamp to identify items")
    protected fun updateElement(timestamp: Long, statement: ChatStatement? = null) {
        updateElement(timestamp, statement?.let { ChatElementFactory.create(it) })
    }

    /**
     * The statement is turned into an element by the factory; a null statement updates with a null
     * element.
     */
    protected fun updateElement(id: String, statement: ChatStatement? = null) {
        updateElement(id, statement?.let { ChatElementFactory.create(it) })
    }

    @Deprecated(message = "This method is no longer in use. We're using ids instead of timestamp to identify items")
    protected fun removeElement(timestamp: Long) {
        if (!paused)
            runMain {
                chatDelegate?.removeElement(timestamp)
                elementsListener?.onRemove(timestamp)
            }
    }

    /**
     * Unlike inject and update, the listener is told of every removal, with no type or readiness
     * check.
     */
    protected fun removeElement(id: String) {
        if (!paused)
            runMain {
                chatDelegate?.removeElement(id)
                elementsListener?.onRemove(id)
            }
    }

    /**
     * Goes only to the listener path; the delegate never displays the element.
     */
    override fun storeElement(element: ChatElement) {
        injectElement(element, storeOnly = true)
    }

    override fun onResume() {
        //reattach parser on resume
        updateTTSCmp?.invoke("parser",ttsParser)

        // The parser is handed over again before the base resume logic runs; this does nothing if
        // TTS was never enabled.
        super.onResume()
    }

    companion object {

        /**
         * Tag used for the verbose logs written when elements are injected and updated.
         */
        const val TAG_BaseChatUIHandler = "BaseChatUIHandler"
    }
}
