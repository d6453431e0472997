package com.welrolix.accessibility.voice

import java.util.Locale

/**
 * Every function has an empty default body, so implementers override only what their engine
 * supports. Both properties have no default and must be implemented. Calling start with no
 * argument uses the device default locale.
 */
interface SpeechRecognitionProvider {

    /**
     * Allow receive on partial results while voice input is transcribed in real time
     */
    var partialResultsEnabled: Boolean

    /**
     * Silence time after which the speech is considered complete
     */
    var speechCompleteSilenceTimeout: Int?

    /**
     * Stops recording and starts the recognition process immediate
     */
    fun stop() {}

    /**
     * Start recording
     */
    fun start(language: Locale = Locale.getDefault()) {}

    /**
     * Cancels the current recognition process
     */
    fun cancel() {}

    /**
     * Register a listener to process the recognition statuses and results
     */
    fun registerListener(speechedTextListener: SpeechedTextListener = object : SpeechedTextListener {}) {}

    /**
     * Release the engine and its resources
     */
    fun release() {}

    /**
     * Controls the service 'enable' state
     */
    fun enable(enable: Boolean) {}
}
