/*
 * Drives a send row whose speecher button changes its click listener and image as the input moves
 * between idle, speech, hold and readout, next to a keyboard icon that starts hidden. SendView's
 * input-state callbacks are forwarded to an internal handler chosen by voiceSupport. That handler
 * applies one of the lazily built VoiceState entries to the speecher view. InnerSpeecherListener
 * relays recognition events to the external listener and, after a final result, waits holdTime
 * before auto-clicking altSend. prepareListeners and setUIConfig fill the shared speecherStates
 * map, and clear cancels the timer scope and empties that map.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.welrolix.accessibility.components.SpeecherView
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.animate
import com.welrolix.convesationui.structure.providers.InputCmpState
import com.welrolix.convesationui.structure.providers.ReadoutInputControllersHandler
import com.welrolix.convesationui.structure.providers.SendUIConfig
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.millisec
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReadoutSendView @JvmOverloads constructor(context:Context, attrs : AttributeSet?=null, defStyle:Int= 0): SendView(context, attrs, defStyle), ReadoutInputControllersHandler{

    /**
     * These keys index speecherStates and are also written as the speecher view's tag by
     * applyVoiceState.
     */
    companion object {
        const val micState = "mic"
        const val holdState = "hold"
        const val speakerState = "speaker"
    }

    private val innerSpeecherListener = InnerSpeecherListener()

    init {
        // The keyboard icon takes weight 1 of this sum of 2, so it gets half the row when visible.
        weightSum = 2f
    }

    private class VoiceState(val name:String, var onClick: View.OnClickListener? = null, var drawable: Drawable? = null)

    internal interface VoiceStateHandler{
        fun onIdle(){}
        fun onSpeech(){}
        fun onHold(){}
        fun onReadout(){}
        fun onReadoutEnd(){}
    }

    internal var keyboardView : ImageView? = null

    /**
     * The getter integer-divides holdTime by 1000, so a holdTime of 2500 reads back as 2.
     */
    override var endSpeechSilenceTimeout : Int
        get() = (innerSpeecherListener.holdTime / 1000).toInt()
        set (value) {
            innerSpeecherListener.holdTime = value.millisec
        }

    internal var internalStateHandler : VoiceStateHandler? = null

    /**
     * The initializer does not run this setter, so internalStateHandler stays null until
     * voiceSupport is assigned. Until then, idle, speech and readout callbacks reach only
     * SendView. HandsFree selects HandsFreeStates and every other mode uses VoiceToVoiceStates.
     */
    override var voiceSupport = VoiceSupport.HandsFree
        set(value) {
            field = value
            internalStateHandler = when (field) {
                VoiceSupport.HandsFree -> HandsFreeStates()
                else -> VoiceToVoiceStates()
            }
        }


    override fun canSupport(voiceSupport: VoiceSupport): Boolean {
        return voiceSupport != VoiceSupport.SpeechRecognition
    }

    private fun hideKeyboard() {
        keyboardView?.visibility = GONE
    }

    override fun setSelected(selected: Boolean) {

        super.setSelected(selected)
        // Deselecting the row always hides the keyboard icon.
        if (!selected) { hideKeyboard() }
    }

    override fun initSpeecherView(styleableAttrs: AttributeSet?) {
        // The keyboard is inserted at index 0 before the parent sets up the speecher, so it stays
        // first in the row.
        initKeyboardView(styleableAttrs)
        super.initSpeecherView(styleableAttrs)
    }

    override fun prepareListeners(speecher: SpeecherView) {
        Log.v("autocomplete", "preparing send view listeners, speecher listener = ${speecher.getOnClickListener()}")
        getVoiceState(speakerState).onClick = SpeakerListener()
        // The mic state wraps the speecher's existing click listener, so the base speech toggle
        // still runs when it is tapped.
        getVoiceState(micState).onClick = ReadoutSpeechListener(speecher.getOnClickListener())

        // From here, recognition events pass through innerSpeecherListener, which filters them by
        // input state.
        speecher.registerListener(innerSpeecherListener)
    }

    private var speecherStates = mutableMapOf<String, VoiceState>()

    private fun getVoiceState(key:String): VoiceState {
        // Missing entries are created and stored, so listeners set in prepareListeners and
        // drawables set in setUIConfig land on the same VoiceState.
        return speecherStates[key] ?: VoiceState(key).also { speecherStates[key] = it }
    }

    private fun initKeyboardView(attrs: AttributeSet?) {
            val keyboardView = ImageView(context, attrs)

            attrs?.let {
                keyboardView.context.obtainStyledAttributes(it, R.styleable.SendView, 0, 0)?.apply {
                    // When the attribute is unset, the bundled keyboard drawable is used.
                    getResourceId(R.styleable.SendView_keyboardDrawable, R.drawable.keyboard).takeIf { it > -1 }?.run {
                        keyboardView.setImageDrawable(ContextCompat.getDrawable(keyboardView.context, this))
                    }
                }
            }

            // A width of 0 with weight 1 lets the LinearLayout size the icon by weight.
            keyboardView.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
                weight = 1f
            }

            keyboardView.visibility = GONE
            addView(keyboardView,0)
            this.keyboardView = keyboardView
    }

    override fun setUIConfig(config: SendUIConfig) {
        super.setUIConfig(config)
        keyboardView?.setImageDrawable(config.keyboardImage)
        getVoiceState(speakerState).drawable = config.speecherUIConfig.speakerImage
        // The hold state gets only a drawable and never a click listener.
        getVoiceState(holdState).drawable = config.speecherUIConfig.holdImage
        getVoiceState(micState).drawable = config.speecherUIConfig.micImage
    }

    override fun setSpeechedTextListener(speechedTextListener: SpeechedTextListener) {
        innerSpeecherListener.speechListener = speechedTextListener
    }

    override fun setSendClickListener(clickListener: OnClickListener?) {
        // A manual tap first cancels any pending auto-send, so the text is not sent a second time
        // when holdTime expires. This happens even if clickListener is null.
        super.setSendClickListener {
            innerSpeecherListener.cancelAutoSendTimeout()
            clickListener?.onClick(it)
        }
    }

    ////////////////////////////////
    ////   Input States Handler. ////
    ////////////////////////////////

    override fun onNone() {
        hideKeyboard()
        super.onNone()
    }

    override fun onIdle() {
        internalStateHandler?.onIdle()
        super.onIdle()
    }

    override fun onSpeech() {
        internalStateHandler?.onSpeech()
        super.onSpeech()
    }

    override fun onSend() {
        hideKeyboard()
        super.onSend()
    }

    override fun onReadout() {
        internalStateHandler?.onReadout()
        super.onReadout()
    }

    override fun onReadoutEnd() {
        // The handler decides what follows: a return to Idle, or in hands-free mode a restart of
        // listening.
        internalStateHandler?.onReadoutEnd()
    }

    private fun applyVoiceState(state: VoiceState) {

        // Nothing happens when there is no speecher view. Otherwise its listener, image and tag
        // are switched to the given state.
        speecherView?.let {
            if (tag != state.name) {
                Log.v("autocomplete", "applyVoiceState: applying speecher state to ${state.name}")

                it.setOnClickListener(state.onClick)
                it.setImageDrawable(state.drawable)
                it.tag = state.name
            }
        }
    }

    private fun notify(notification: String) {
        noticeDispatcher?.notify(Notification(notification))
    }

    /////////////////////////
    /////   Listeners.   ////
    ///////////////////////

    inner class SpeakerListener : OnClickListener {
        /**
         * A tap on the speaker during readout requests a voice stop and returns the input to Idle.
         */
        override fun onClick(p0: View) {
            notify("voice_stop_request")
            changeState(InputCmpState.Idle)
        }
    }

    inner class ReadoutSpeechListener(innerListener: OnClickListener?) : SpeechClickListener(innerListener) {
        override fun onClick(p0: View) {
            // The inherited speech-click behaviour runs first, and only then is the readout stop
            // requested.
            super.onClick(p0)
            notify("readout_stop_request")
        }
    }

    inner class InnerSpeecherListener : SpeechedTextListener {

        var holdTime = 3.millisec
        var speechListener : SpeechedTextListener? = null
        val mainScope = MainScope()

        /**
         * Runs when the auto-send timer fires: it moves to the speech state, triggers the
         * alternate send button, then lets the handler show the hold state.
         */
        var onTime: () -> Unit = {
            onSpeech()
            altSend.callOnClick()
            internalStateHandler?.onHold()
        }

        private fun setAutoSendTimeout() {
            // Cancelling first means each new final result restarts the countdown instead of
            // queuing another send.
            cancelAutoSendTimeout()
            mainScope.launch {
                delay(holdTime)
                onTime()
            }
        }

        fun cancelAutoSendTimeout() {
            // cancelChildren stops the pending launch but leaves mainScope usable. clear() cancels
            // the scope itself, and launches after that no longer run.
            mainScope.coroutineContext.cancelChildren()
        }

        override fun onPartialResults(text: String) {
            Log.v("readout", "onPartialResults: $text, state = ${state}")
            // Partial results are forwarded only in Speech or Send and are dropped in every other
            // state.
            when(state) {
                InputCmpState.Speech, InputCmpState.Send ->  speechListener?.onPartialResults(text)
                else -> return
            }
        }

        override fun onResults(text: String) {
            Log.v("readout", "onResults: $text, state = ${state}")
            when(state) {
                // A final result in Speech or Send arms the auto-send. Results in other states are
                // dropped without touching the timer.
                InputCmpState.Speech, InputCmpState.Send -> {
                    setAutoSendTimeout()
                    speechListener?.onResults(text)
                }
                else -> return
            }
        }

        override fun onPrepared() { speechListener?.onPrepared() }
        override fun onActive() { speechListener?.onActive() }
        override fun onReady() { speechListener?.onReady() }
        override fun onStart() { speechListener?.onStart() }
        override fun onIdle() {
            // Idle ends the session: the keyboard is hidden and any pending auto-send is dropped.
            hideKeyboard()
            cancelAutoSendTimeout()
            speechListener?.onIdle()
        }
        override fun onStop() { speechListener?.onStop() }
        override fun onError(error: NRError) {
            // An error cancels the auto-send, so a failed recognition never triggers the send.
            cancelAutoSendTimeout()
            speechListener?.onError(error)
        }
        override fun onCancel() { speechListener?.onCancel() }

        fun clear() {
            // After this the scope cannot schedule auto-sends again.
            mainScope.cancel("Cleared")
            speechListener = null
        }
    }

    private open inner class VoiceToVoiceStates : VoiceStateHandler {

        override fun onIdle() {
            // A state missing from the map, before prepareListeners has run, is skipped.
            speecherStates[micState]?.let { applyVoiceState(it) }
        }

        override fun onSpeech() {
            super.onSpeech()
        }

        override fun onHold() {
            super.onHold()

            speecherStates[holdState]?.let {
                applyVoiceState(it)
                speecherView?.image?.run {
                    // Posting defers the animation to a later main-thread pass, after
                    // applyVoiceState has set the hold image.
                    post {
                        drawable?.animate(true)
                    }
                }
            }
        }

        override fun onReadout() {
            speecherStates[speakerState]?.let { applyVoiceState(it) }
        }

        override fun onReadoutEnd() {
            changeState(InputCmpState.Idle)
        }
    }

    private inner class HandsFreeStates : VoiceToVoiceStates() {

        override fun onReadoutEnd() {

            Log.v("readout", "onReadoutEnd: state = ${state}")
            // Only a readout that is still active restarts listening, so an end arriving after the
            // speaker tap or a pause leaves the mic closed.
            if (state == InputCmpState.Readout) {
                onIdle()
                // After onIdle has applied the mic state, this click runs ReadoutSpeechListener to
                // start listening again without a user tap.
                speecherView?.callOnClick()
            }
        }
    }

    override fun pause() {
        Log.v("readout", "pause:")
        // A pending auto-send is cancelled, and a readout stop is requested only when readout is
        // in progress.
        innerSpeecherListener.cancelAutoSendTimeout()
        if (this.state == InputCmpState.Readout) { notify("readout_stop_request") }
        super.pause()
    }

    override fun clear() {
        // SendView's clear is named explicitly. Because the voice states and keyboard reference
        // are dropped afterwards, prepareListeners and setUIConfig must run again before reuse.
        super<SendView>.clear()
        innerSpeecherListener.clear()
        keyboardView = null
        speecherStates.clear()
    }
}
