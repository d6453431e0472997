/*
 * Receives recognizer status changes, text and errors; every callback defaults to doing nothing,
 * so implementers override only what they need.
 */
package com.welrolix.accessibility.voice

import com.welrolix.sdkcore.utils.NRError

interface SpeechedTextListener {

    fun onActive() {}
    fun onReady() {}
    fun onPrepared() {}
    fun onResults(text: String) {}
    fun onPartialResults(text: String) {}
    fun onError(error: NRError) {}
    fun onIdle() {}
    fun onStop() {}
    fun onCancel() {}
    fun onStart() {}
}
