/*
 * Lists the input component's states, each with IME options plus a hint and an autocomplete flag
 * that update overwrites on the shared enum constant.
 */
package com.welrolix.convesationui.structure.providers

import android.view.inputmethod.EditorInfo

enum class InputCmpState(val imeOptions:Int, var inputHint: String? = null, var autocompleteEnabled:Boolean = false) {

    None(EditorInfo.IME_ACTION_NONE),

    Send(EditorInfo.IME_ACTION_SEND),

    Idle(0x40000001),

    Speech(EditorInfo.IME_NULL),

    Readout(EditorInfo.IME_ACTION_NONE);

    fun update(inputHint: String?, autocompleteEnabled: Boolean) {
        this.inputHint = inputHint
        this.autocompleteEnabled = autocompleteEnabled
    }

    companion object {

        fun isPassiveState(state: InputCmpState): Boolean = state == None || state == Idle || state == Send

        /**
         * Speech and Readout fall back to Idle, and every other state passes through unchanged;
         * for example, Send stays Send.
         */
        fun getPassiveState(state: InputCmpState): InputCmpState =
                if (state == Speech || state == Readout) Idle else state
    }
}
