/*
 * A chat input view that wraps an autocomplete text field and hosts a send/voice controller in its
 * own container. Typing, speech-recognition callbacks and bus notifications all lead to
 * applyState, which records an InputCmpState, forwards it to the controller, and sets the field's
 * enabled flag, IME options and hint. update(ChatInputData) configures hints, send callbacks,
 * upload, speech and typing monitoring, and builds the controller through sendCmpFactory, so the
 * factory must be set before update for a controller to exist. inputStarted keeps start and end
 * events to one pair per input session, and clear() drops listeners and unregisters notifiable
 * from noticeDispatcher.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.ChatAutocompleteViewBinding
import com.welrolix.convesationui.structure.providers.InputCmpState
import com.welrolix.convesationui.structure.providers.InputControllersHandler
import com.welrolix.convesationui.structure.providers.ReadoutInputControllersHandler
import com.welrolix.convesationui.structure.providers.SendCmpUIProvider
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.nanoengine.model.conversation.statement.UserInput
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.endsWithNewLine
import com.welrolix.sdkcore.utils.runMain
import com.welrolix.sdkcore.utils.visibility
import kotlin.properties.Delegates

class ChatAutocompleteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AutocompleteView(context, attrs, defStyleAttr), ChatInputViewProvider {

    /**
     * The chat layout is inflated into the base binding's inputViews, which must be a ViewGroup or
     * the cast throws.
     */
    var chatViewBinding = ChatAutocompleteViewBinding.inflate(LayoutInflater.from(context), binding.inputViews as ViewGroup)

    override var listener: AutocompleteListener? = null
        set(value) {
            field = value
            // The autocomplete listener is also handed to the text field as its error listener.
            binding.bAutocomplete.errorListener = listener
        }

    override var inputListener : InputViewListener? = null
        set(value) {
            field = value
            binding.bAutocomplete.errorListener = listener
        }

    override var noticeDispatcher: DispatchContinuation? = null
        set(value) {
            field = value
        }

    override var onSend: ((text: CharSequence) -> Unit)? = null
    override var onSendInput: ((UserInput) -> Unit)? = null

    override var sendCmpFactory: SendCmpUIProvider.SendCmpUIProviderFactory? = null

    override fun isSaveEnabled(): Boolean {
        return binding.bAutocomplete.isSaveEnabled
    }

    override fun setSaveEnabled(enabled: Boolean) {
        binding.bAutocomplete.setSaveEnabled(enabled)
    }

    override val vContext: Context = context

    override var visibleRect: Rect
        get() = Rect()
        set(_) {}

    override val notifier: Notifiable
        get() = notifiable

    override var requestPermissions: ((permission: String, onResult: (Boolean) -> Unit) -> Unit) =
        { _, f ->
            f?.invoke(true)
        }

    override val view: View
        get() {
            return this
        }

    override var uiConfig: AutocompleteViewUIConfig = ChatInputUIConfig(context)
        set(value) {
            field = value
            updateUI()
        }

    /**
     * Starts as None; applyState compares against it to skip re-applying an unchanged state.
     */
    internal var state = InputCmpState.None

    internal val chatUIConfig: ChatInputUIConfig?
        get() = uiConfig as? ChatInputUIConfig

    override val isSpeechNotificationsEnabled: Boolean
        get() = chatUIConfig?.showSpeechSnackNotifications == true

    private var typingStoppedRunnable: Runnable? = null

    /**
     * Turning speech on shows Speech; turning it off picks Send when the field has non-blank text,
     * else Idle. Writing the same value does nothing.
     */
    internal var speechStarted: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new)
            applyState(if (new) InputCmpState.Speech else if (text.isNotBlank()) InputCmpState.Send else InputCmpState.Idle)
    }

    /**
     * True between onInputStart and onInputEnd, so listeners get one start and one end per input
     * session.
     */
    private var inputStarted = false


    /**
     * Reads return "" when the field has no hint; writes are ignored once the field has any hint,
     * so update() then keeps and records the existing hint.
     */
    private var hint: CharSequence
        get() = binding.bAutocomplete.hint ?: ""
        set(value) { if (binding.bAutocomplete.hint == null) binding.bAutocomplete.hint = value }

    /**
     * On a real change the old controller is cleared and its view removed before the new view is
     * added; assigning the same instance is vetoed, so nothing is removed or re-added.
     */
    internal var sendView: InputControllersHandler? by Delegates.vetoable<InputControllersHandler?>(null) { _, old, new ->
        if (old != new) {
            old?.apply {
                clear()
                chatViewBinding.sendViewContainer.removeView(view)
            }

            new?.let { chatViewBinding.sendViewContainer.addView(it.view) }

            true
        } else false
    }
        private set

    /**
     * Notification handling is posted through runMain; stop, interruption and chat-end pause
     * input, readout_start switches to Readout, readout_end goes to the controller.
     */
    private val notifiable = object : Notifiable {

        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            Log.d("autocomplete", "Got notification for " + notification.notification)

            runMain {
                when (notification.notification) {
                    "voice_stop_request",
                    "chat_interruption",
                    "on_chat_end" -> {
                        pause()
                    }
                    "readout_start" -> {
                        applyState(InputCmpState.Readout)
                    }
                    "readout_end" -> onReadoutEnd()
                }
            }
        }

        // Each name here matches a branch in onNotify.
        override fun notifications() = arrayListOf(
            "readout_end",
            "readout_start",
            "chat_interruption",
            "voice_stop_request",
            "on_chat_end"
        )
    }

    /**
     * Listeners are attached once; the isSaveEnabled write goes through the override, which
     * forwards to the text field.
     */
    init {
        isClickable = false
        setInputViewListeners()
        isSaveEnabled = true
    }

    internal fun inputContent(): String = binding.bAutocomplete.text.toString()

    internal fun onReadoutEnd() {
        sendView?.onReadoutEnd()
    }

    private fun setInputViewListeners() {
        binding.bAutocomplete.apply {
            addTextChangedListener(object : DefaultTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    val stringInput = s.toString()

                    // Whitespace-only text disables send and ends the session; any other text
                    // enables send and starts or continues it.
                    if (stringInput.isBlank())
                        handleBlankInput(stringInput)
                    else
                        handleStateOnInput()
                }

                private fun handleStateOnInput() {
                    enableSend(true)
                    onInputStart(if (speechStarted) InputMethod.Voice else InputMethod.ManuallyTyped)

                    // Each change reposts the typing-stopped runnable, so it fires TypingTimeout
                    // after the last edit: edits at 0 ms and 2000 ms end input at 5000 ms. Nothing
                    // is scheduled when monitoring is off or handler is null.
                    typingStoppedRunnable?.let { typingStoppedRunnable ->
                        Log.v("autocomplete", "setting typing timeout")
                        handler?.removeCallbacks(typingStoppedRunnable)
                        handler?.postDelayed(typingStoppedRunnable, TypingTimeout)
                    }
                }

                private fun handleBlankInput(text: String) {
                    enableSend(false)
                    onInputEnd()

                    // A blank text ending in a newline is wiped from the field.
                    if (text.endsWithNewLine())
                        clearText()
                }
            })

            setOnClickListener { view ->
                Log.v("autocomplete", "got click event on input field focus = " + view.isFocused)
                // A click counts only when the field already has focus; the first tap reaches the
                // focus listener below, so both paths pause the controller.
                if (view.isFocused)
                    sendView?.pause()
            }

            setOnFocusChangeListener { _, hasFocus ->
                Log.v("autocomplete", "got focus change on input field focus = $hasFocus")
                if (hasFocus)
                    sendView?.pause()
            }
        }
    }

    override fun update(data: ChatInputData) {
        Log.v("autocomplete", "update: with ChatInputData = $data")

        // reset turns speech off first, so the isSpeechEnabled write in initSendView counts as a
        // change and permission is requested again when recognition is supported.
        reset()
        setAutocomplete(data.autocompleteProvider)
        updateInputStates(data)

        data.voiceSettings?.let {
            initSendView(it)
        }

        isUploadEnabled = data.uploadEnabled
        isEnabled = data.inputEnabled
        autocompleteEnabled = data.autocompleteEnabled

        // onSend wins; only when data.onSend is null is onSendInput taken from data.
        data.onSend?.let {
            onSend = it
        } ?: run {
            onSendInput = data.onSendInput
        }

        // Turning monitoring off drops the runnable; turning it on keeps an existing one so
        // pending posts can still be removed by reference.
        if (!data.typingMonitoringEnabled) typingStoppedRunnable = null
        else if (typingStoppedRunnable == null) typingStoppedRunnable = Runnable { onInputEnd() }
    }

    private fun updateInputStates(data: ChatInputData) {
        // A missing or blank idle hint falls back to R.string.type_message_here, and the resolved
        // hint is written back into data.inputHints.
        hint = data.inputHints.idleHint?.let {
            if (it.isBlank()) null else it
        } ?: context.resources.getString(R.string.type_message_here)

        data.inputHints.idleHint = hint.toString()

        InputCmpState.Idle.update(hint.toString(), data.autocompleteEnabled)
        // None reuses Idle's hint, so both states show the same text.
        InputCmpState.None.update(InputCmpState.Idle.inputHint, data.autocompleteEnabled)
        InputCmpState.Send.autocompleteEnabled = data.autocompleteEnabled

        InputCmpState.Speech.inputHint = data.inputHints.speechHint
            ?: context.resources.getString(R.string.speech_hint)

        InputCmpState.Readout.update(
            data.inputHints.readoutHint
                ?: context.resources.getString(R.string.readout_hint),
            data.autocompleteEnabled
        )
    }



    /**
     * The upload icon and controller config are pushed before the base class refresh.
     */
    override fun updateUI() {
        chatUIConfig?.apply {
            chatViewBinding.inputUploadView.setImageDrawable(this.uploadImage)
            sendView?.setUIConfig(sendCmpUIConfig)
        }
        super.updateUI()
    }

    /**
     * The controller gets every state, even an unchanged one; forceState makes the field settings
     * reapply too. The field is enabled only in passive states.
     */
    internal fun applyState(state: InputCmpState, forceState: Boolean = false) {
        sendView?.applyState(state, forceState)

        if (this.state == state && !forceState)
            return

        this.state = state
        autocompleteEnabled = state.autocompleteEnabled

        binding.bAutocomplete.apply {
            isEnabled = InputCmpState.isPassiveState(state)
            imeOptions = state.imeOptions
            this.hint = state.inputHint
        }
    }

    private fun initSendView(voiceSettings: VoiceSettings) {
        // Missing voice support counts as None. A controller that canSupport the mode is kept;
        // otherwise the factory builds one, and a null factory leaves sendView null, removing the
        // old view.
        val voiceState = voiceSettings.voiceSupport ?: VoiceSupport.None

        if (sendView?.canSupport(voiceState) != true) {
            sendView = sendCmpFactory?.create(context, voiceState)?.apply {
                chatUIConfig?.sendCmpUIConfig?.let { setUIConfig(it) }

                // The controller's Idle becomes Send while the field holds non-blank text, so the
                // send action stays offered; the lambda returns the state it applied.
                onStateChange = { inputState ->
                    val state =
                        if (inputState == InputCmpState.Idle && inputContent().isNotBlank())
                            InputCmpState.Send
                        else
                            inputState

                    this@ChatAutocompleteView.applyState(state)

                    if (InputCmpState.isPassiveState(state) && speechStarted) {
                        inputListener?.speechEnded()
                    }
                    state
                }

                // Clearing the text fires the watcher with blank input, which calls
                // enableSend(false) after the session has already ended.
                setSendClickListener {
                    Log.d("ChatAutocompleteView", "send view was clicked")
                    inputListener?.sendTriggered(inputContent())
                    onInputEnd()
                    clearText()
                }

                // set the extra timeout if needed by a readout input handler
                voiceSettings.endSpeechSilenceTimeout?.let {
                    (this as? ReadoutInputControllersHandler)?.endSpeechSilenceTimeout = it.toInt()
                }

                // The dispatcher is copied only at creation; later changes to noticeDispatcher
                // don't reach an existing controller.
                noticeDispatcher = this@ChatAutocompleteView.noticeDispatcher
            }
        }

        // apply the voice support to the current send view
        sendView?.apply {
            // Runs for reused and new controllers; the isSpeechEnabled write triggers
            // speechEnableChange only when the value differs.
            voiceSupport = voiceState
            this@ChatAutocompleteView.isSpeechEnabled = voiceState.speechRecognition
        }
    }

    override var isSpeechEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new)
            speechEnableChange(new)
    }

    override var isUploadEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            // Upload is shown or hidden only with no chat config or showUpload true; the click
            // listener is attached once when enabled and removed when disabled.
            if (chatUIConfig == null || chatUIConfig?.showUpload == true) {
                chatViewBinding.inputUploadView.visibility(new)
                if (new && !chatViewBinding.inputUploadView.hasOnClickListeners())
                    chatViewBinding.inputUploadView.setOnClickListener { inputListener?.uploadTriggered() }
                else if (!new) chatViewBinding.inputUploadView.setOnClickListener(null)
            }
        }
    }

    internal fun speechEnableChange(enabled: Boolean) {
        if (enabled) {

            Log.v("autocomplete", "requesting audio permissions")

            // A denial writes isSpeechEnabled back to false, whose observer runs the else branch;
            // the controller then gets the result, and the speech listener is attached only on a
            // grant. The default requestPermissions grants at once.
            requestPermissions?.invoke("SpeechRecognition") {
                if (it != enabled)
                    isSpeechEnabled = it

                sendView?.apply {
                    enableSpeech(it)
                    applyPassiveState(this@ChatAutocompleteView.isEnabled)

                    if (it)
                        setSpeechedTextListener(speechedTextListener)
                }
            }
        } else {
            sendView?.enableSpeech(false)
            applyPassiveState(isEnabled)
        }
    }

    private fun clearText() {
        // Assigning only when non-empty means no text-change callback fires for an already empty
        // field.
        if (text.isNotEmpty())
            text = ""
    }

    /**
     * Only visibility changes; isEnabled is untouched.
     */
    override fun enable(enable: Boolean) {
        visibility(enable)
    }


    private fun reset() {
        isSpeechEnabled = false
    }

    override fun pause() {
        sendView?.pause()
        onInputEnd()
    }

    /**
     * The controller is cleared and the session ended while inputListener is still set, so
     * inputEnded and typingEnded still reach it before listeners are dropped.
     */
    override fun clear() {
        sendView?.clear()
        onInputEnd()
        listener = null
        inputListener = null
        super<AutocompleteView>.clear()

        noticeDispatcher?.unregister(notifiable)
        noticeDispatcher = null
    }

    /**
     * The text field is enabled along with the view, then the state is recomputed.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.bAutocomplete.isEnabled = enabled

        applyPassiveState(enabled)
    }

    /**
     * Enabled with text gives Send, enabled with speech but empty gives Idle, anything else None:
     * enabled, empty, speech off yields None.
     */
    internal fun applyPassiveState(enabled: Boolean) {
        applyState(
            if (enabled && text.isNotEmpty()) InputCmpState.Send
            else if (enabled && isSpeechEnabled) InputCmpState.Idle
            else InputCmpState.None
        )
    }

    /**
     * A disabled view keeps its state, so text changes can't turn on send.
     */
    private fun enableSend(enable: Boolean) {
        if (!isEnabled)
            return

        applyState(
            if (enable) InputCmpState.Send
            else if (isSpeechEnabled) InputCmpState.Idle
            else InputCmpState.None
        )
    }

    internal fun onInputEnd() {
        // The pending timeout is removed first so it can't end a later session; events go out only
        // if a session started, so repeated calls send nothing more.
        typingStoppedRunnable?.let { handler?.removeCallbacks(it) }
        if (inputStarted) {
            Log.d("userTyping", "onInputEnd: passing inputEnd event")
            inputListener?.inputEnded()
            inputListener?.typingEnded()
            inputStarted = false
        }
    }

    /**
     * Later calls in a session report inputSourceChanged instead, and the text watcher calls this
     * on every non-blank change, so each further keystroke reports its method.
     */
    private fun onInputStart(method: InputMethod) {
        if (!inputStarted) {
            Log.d("userTyping", "onInputStart: passing inputStart event, method = $method")
            inputListener?.inputStarted(method)
            inputListener?.typingStarted()
            inputStarted = true
        } else {
            inputListener?.inputSourceChanged(method)
        }
    }

    /**
     * onStart sets speechStarted, which switches to Speech, and disables the controller view until
     * recognition ends.
     */
    private val speechedTextListener = object : SpeechedTextListener {
        override fun onPrepared() {
            inputListener?.speechStarted()
            onInputStart(InputMethod.Voice)
        }

        override fun onStart() {
            speechStarted = true
            sendView?.isViewEnabled = false
            inputListener?.speechPreparing()
        }

        override fun onPartialResults(text: String) {
            Log.v("inputEvents", "onPartialResults: $text, speechStarted = $speechStarted")
            // Results are dropped unless speech is running, so late results after a stop or error
            // don't overwrite the field; the write fires the watcher, which reports Voice.
            if (!speechStarted) return

            this@ChatAutocompleteView.text = text
        }

        override fun onStop() {
            // speechEnded is reported only for a running session with speech enabled; input ends
            // only if the field is blank, so recognized text stays to be sent.
            if (isSpeechEnabled && speechStarted) {
                Log.v("inputEvents", "onStop")
                speechStarted = false
                inputListener?.speechEnded()
            }
            endInputOnEmpty()
        }

        override fun onResults(text: String) {
            Log.v("inputEvents", "onResults: $text, speechStarted = $speechStarted")
            if (!speechStarted) return

            this@ChatAutocompleteView.text = text
            // The flag tells whether anything was recognized; speechStarted is cleared afterwards,
            // so its observer sees the new text and picks Send.
            inputListener?.speechEnded(text.isNotEmpty())
            speechStarted = false
            endInputOnEmpty()
        }

        override fun onCancel() {
            Log.v("inputEvents", "onCancel")
            onStop()
        }

        override fun onError(error: NRError) {
            speechStarted = false
            inputListener?.onError(error)
            endInputOnEmpty()
            // The passive counterpart of the current state is forced, so the field settings
            // reapply even if the state is unchanged.
            applyState(InputCmpState.getPassiveState(state), true)
        }

        private fun endInputOnEmpty() {
            if (inputContent().isBlank()) {
                onInputEnd()
            }
        }
    }

    companion object {
        /**
         * Milliseconds, passed to postDelayed for the typing-stopped runnable.
         */
        const val TypingTimeout : Long = 3000
    }
}
