/*
 * Connects a chat input view provider to an event listener. At construction it registers itself as
 * the provider's input and autocomplete listener. It turns user actions into "user_action" events
 * and sends entered text through the provider's onSend or onSendInput callback. It shows
 * speech-recognition status in an optional snack text view, and snackSync serializes showing and
 * hiding that view. A single dismissRunnable, posted on a main-looper handler, hides timed
 * messages. After clear(), events are dropped because the listener is null.
 */
package com.welrolix.convesationui.views.autocomplete

import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garrilio.core.ErrorEvent
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.PermissionActionEvent
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.UserInputEvent
import com.welrolix.convesationui.structure.components.ChatComponent
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.nanoengine.model.conversation.statement.UserInput
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.softRef

/**
 * The ChatComponent members are delegated to the view provider passed in.
 */
class ChatInputComponent(viewProvider: ChatInputViewProvider, var eventListener: EventListener? = null)
        : ChatComponent<ChatInputData> by viewProvider, InputViewListener, AutocompleteListener {

    /**
     * If there is no main looper yet, it is first prepared on the constructing thread, so the
     * handler always posts to the main looper.
     */
    private val handler: Handler = Handler(Looper.getMainLooper() ?: let {
        Looper.prepareMainLooper()
        Looper.getMainLooper()
    })
    
    private val refViewProvider = viewProvider.softRef()
    private val viewProvider: ChatInputViewProvider? = refViewProvider.get()

    private var source = InputMethod.None
    private val snackSync = Object()

    private val dismissRunnable = Runnable { dismissSnack() }

    /**
     * Returns null unless the provider has speech notifications enabled, which turns every snack
     * show or hide into a no-op. The assigned view is kept in the field either way.
     */
    var snackView: TextView? = null
        get() = if (viewProvider?.isSpeechNotificationsEnabled == true) field else null

    init {
        viewProvider.inputListener = this
        viewProvider.listener = this
        // The permission request is posted to the main thread. The !! throws if the defaults hold
        // no "SpeechRecognition" request.
        viewProvider.requestPermissions = { _, action ->
            handler?.post {
                eventListener?.handleEvent("actionRequest",
                        PermissionActionEvent(UiConfigurations.FeaturesDefaults.getPermissionRequest("SpeechRecognition")!!, action))
            }
        }
    }

    /**
     * Uses the snack view's context first and the component view's context second. If both are
     * null, the speech messages fall back to the literal English strings.
     */
    private val context
        get() = snackView?.context ?: view?.context


    override fun uploadTriggered() {
        eventListener?.handleEvent("user_action", UserEvent("file_upload"))
    }

    override fun inputStarted(method: InputMethod) {
        eventListener?.handleEvent("user_action", UserInputEvent(method, 0))
    }
    override fun inputEnded() {
        eventListener?.handleEvent("user_action", UserInputEvent(InputMethod.None, 1))
    }

    /**
     * The text is trimmed, and blank input sends nothing, so "  hi " sends "hi" while "   " is
     * dropped. onSend takes precedence, and onSendInput is used only when onSend is null.
     */
    override fun sendTriggered(text: String) {
        text.trim().let { it.ifEmpty { null } }?.also { entry ->
            var handled = false
            viewProvider?.onSend?.let {
                handled = true
                it.invoke(entry)
            }
            if (!handled)
                viewProvider?.onSendInput?.invoke(UserInput(entry, source.getName()))
        }
    }

    override fun inputSourceChanged(method: InputMethod) {
        eventListener?.handleEvent("user_action", UserInputEvent(method, 2))
    }

    override fun speechPreparing() {
        Log.d("autocomplete", "voice recognition prepare")
        // With NO_TIMEOUT no dismiss is scheduled, so the message stays until speechEnded, an
        // error message or another message replaces or hides it.
        snackMessage(context?.getString(R.string.notify_preparing) ?: "Preparing.." , NO_TIMEOUT)
    }

    override fun speechStarted() {
        Log.d("autocomplete", "voice recognition start")
        snackMessage(context?.getString(R.string.notify_recording) ?: "Recording..", NO_TIMEOUT)
    }

    override fun speechEnded(withResults: Boolean?) {
        Log.d("autocomplete", "voice recognition ended")
        // The status snack is hidden first. Only a true withResults reports a Voice source change;
        // false and null do not.
        dismissSnack()

        if (withResults == true)
            inputSourceChanged(InputMethod.Voice)
    }

    override fun onError(error: NRError) {
        Log.e("chatInput", "onError: error = ${error}")
        // known voice errors are not passed on as error events
        var handled = true

        // Listed voice codes show a snack for 3000 ms. NO_RESULTS shows nothing, ends speech and
        // raises no event. Any unlisted code ends speech and is forwarded as an "error" event.
        val message = when(error.errorCode){
            "VOICE_ERROR_PERMISSIONS" -> "Something went wrong, please try again"
            "VOICE_ERROR_TIMEOUT" -> "Something went wrong, please try again"
            "VOICE_ERROR_RECORDING" -> "Recording failed, please try again"
            "VOICE_ERROR_GENERAL" -> "Something went wrong, please try again"
            "VOICE_ERROR_RECOGNIZER_BUSY" -> "Something went wrong, please try again"
            "VOICE_ERROR_NO_RESULTS" -> null
            "VOICE_ERROR_NETWORK" -> "Something went wrong, please try again"
            else -> {
                handled = false
                null
            }
        }

        if (message != null) {
            snackMessage(message, 3000)
        } else {
            speechEnded(null)
            if (!handled) eventListener?.handleEvent("error", ErrorEvent(error))
        }

    }

    private fun snackMessage(msg: String, timeout: Int) {
        synchronized(snackSync) {
            // Cancelling the pending dismiss first leaves at most one scheduled, so an earlier
            // timed message cannot hide this one early.
            handler?.removeCallbacks(dismissRunnable)

            try {
                Log.v("input", "displaySnackMessage:$msg")
                snackView?.let { tv ->
                    val margin = view?.let { it.height + (viewProvider?.uiConfig?.margin?.get(3) ?: 0) } ?: 0
                    (tv.layoutParams as? FrameLayout.LayoutParams)?.setMargins(0, 0, 0, margin)
                    tv.text = msg
                    tv.visibility = View.VISIBLE
                    if (timeout > 0) {
                        handler?.postDelayed(dismissRunnable, timeout.toLong())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun dismissSnack() {
        // Cancels the pending dismiss outside the lock, then hides the view under the lock.
        handler?.removeCallbacks(dismissRunnable)
        synchronized(snackSync) {
            try {
                snackView?.let { it.visibility = View.GONE }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    override fun onSelection(selected: Spannable) {
        // The Autocomplete source change is reported before the selected text goes through the
        // same send path as typed text.
        inputSourceChanged(InputMethod.Autocomplete)
        sendTriggered(selected.toString())
    }


    override fun clear() {
        // The listener is nulled before the provider is cleared, so callbacks arriving during
        // teardown raise no events.
        eventListener = null
        viewProvider?.clear()
        refViewProvider.clear()
    }

    companion object {
        private const val NO_TIMEOUT = -1
        private const val SNACK_TIMEOUT = 3000
    }
}
