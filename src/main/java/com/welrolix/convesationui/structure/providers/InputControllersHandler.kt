/*
 * Defines the contract for the chat input controls, a ChatComponent<Unit> that takes send and
 * speech listeners, UI config and voice support, and moves between InputCmpState values through
 * applyState. onStateChange returns a state, so the handler gets back the state it should apply
 * rather than only being told.
 */
package com.welrolix.convesationui.structure.providers

import android.view.View

import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.convesationui.structure.components.ChatComponent
import com.welrolix.nanoengine.model.configuration.VoiceSupport

interface InputControllersHandler : ChatComponent<Unit> {

    var onStateChange:((InputCmpState) -> InputCmpState)?

    @Deprecated(
        "This callback was replaced with `InputControlersHandler.onStateChange.` The new method announce of the need to change state and receive verification of the state to change to.",
        ReplaceWith("InputControlersHandler.onStateChange", "com.welrolix.convesationui.structure.providers.InputControlersHandler")
    )
    /**
     * Kept for compatibility only: the getter always returns null and the setter discards what it
     * is given.
     */
    var onStateChanged: ((InputCmpState) -> Unit)?
        get() = null
        set(value) {}

    var voiceSupport: VoiceSupport

    val isSpeechEnabled:Boolean

    fun setUIConfig(config:SendUIConfig)

    fun setSpeechedTextListener(speechedTextListener: SpeechedTextListener)

    fun setSendClickListener(clickListener: View.OnClickListener?)

    fun enableSpeech(enable: Boolean)

    fun onSpeechResultsExcepted() {}

    fun onReadoutEnd() {}

    fun applyState(icState: InputCmpState, forceState: Boolean = false)

    override fun pause()

    fun canSupport(voiceSupport: VoiceSupport): Boolean

    var isViewEnabled: Boolean
}
