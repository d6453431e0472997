/*
 * Shows or hides a speech image view to match an input state, and ignores a repeated state unless
 * forced. Idle shows and enables it. None and Send hide it and call cancelSpeech.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.welrolix.convesationui.structure.providers.InputCmpState

import unnamed.SpeecherImageView

class StatefulSpeecherView(context: Context, attrs: AttributeSet?) : SpeecherImageView(context, attrs) {

    var state: InputCmpState = InputCmpState.None

    fun applyState(icState: InputCmpState, forceState: Boolean = false) {

        // Because state starts as None, a first call with None does nothing unless forceState is
        // true. States not handled below are stored without changing the view.
        if (state == icState && !forceState) return

        state = icState

        when (icState) {
            InputCmpState.Idle -> applyIdle()
            InputCmpState.None -> applyNone()
            InputCmpState.Send  -> applySend()
            else -> {}
        }
    }

    private fun applyNone() {
        visibility = View.GONE
        cancelSpeech()
    }

    private fun applyIdle() {
        visibility = View.VISIBLE
        isEnabled = true
    }

    private fun applySend() {
        cancelSpeech()
        visibility = View.GONE
    }
}
