/*
 * Callbacks for engine readiness, speech start, errors and end; each defaults to doing nothing.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import com.welrolix.sdkcore.utils.NRError

interface TTSServiceListener {
    fun onReady() {}
    fun onStart() {}
    fun onError(error: NRError) {}
    fun onEnd(hasFinished: Boolean) {}
}
