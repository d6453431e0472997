/*
 * Callback interface for an input view's speech, typing, upload, send and input-source events.
 * Every method has an empty default body, so implementers override only the events they need.
 */
package com.welrolix.convesationui.views.autocomplete

import com.welrolix.nanoengine.ErrorListener
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.sdkcore.utils.NRError

interface InputViewListener: ErrorListener {
    fun speechPreparing(){}
    fun speechStarted(){}
    /**
     * withResults defaults to null, so callers may end speech without saying whether it produced
     * results.
     */
    fun speechEnded(withResults: Boolean? = null){}
    @Deprecated("We are now using `InputViewListener.inputStarted` instead",
        replaceWith = ReplaceWith("InputViewListener.inputStarted", "com.welrolix.convesationui.views.autocomplete"))
    fun typingStarted(){}
    @Deprecated("We are now using `InputViewListener.inputEnded` instead",
        replaceWith = ReplaceWith("InputViewListener.inputStarted", "com.welrolix.convesationui.views.autocomplete"))
    fun typingEnded(){}
    fun inputStarted(method: InputMethod){}
    fun inputEnded(){}
    fun uploadTriggered(){}
    fun sendTriggered(text: String){}
    fun inputSourceChanged(method: InputMethod){}
    /**
     * Forwards to the ErrorListener default implementation.
     */
    override fun onError(error: NRError) { super.onError(error) }
}
