/*
 * Drives one platform recogniser per instance and turns its callbacks into SpeechedTextListener
 * calls. start checks the record permission and the recognition service, builds the recognition
 * Intent from the current settings, creates the recogniser on first use and starts listening, with
 * this class set as the recogniser's RecognitionListener. stop, cancel and release all act on that
 * same recogniser. release also drops the listener, so registerListener must be called again
 * before the next start.
 */
package com.welrolix.accessibility.voice.engines

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.SpeechRecognitionProvider
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale

/**
 * Speech recognition through the device's recogniser (Android's SpeechRecognizer). The listener
 * hears onStart when listening is asked for, onPrepared once the recogniser is ready for speech,
 * onActive when speech begins, partial and final results, and onStop after the final results.
 * Failures reach it as onError with a RecognitionErrorCodes code.
 */
class SpeechToText(private val context: Context) : SpeechRecognitionProvider, RecognitionListener {

    override var partialResultsEnabled: Boolean = true

    /**
     * In milliseconds; null leaves it to the recogniser.
     */
    override var speechCompleteSilenceTimeout: Int? = null

    private var recognizer: SpeechRecognizer? = null
    /**
     * Every callback reaches the listener through a ?. call, so events before registerListener or
     * after release are dropped, start's errors included.
     */
    private var listener: SpeechedTextListener? = null

    override fun start(language: Locale) {
        // The permission check comes first, so a denied permission is reported even where no
        // recognition service exists. Neither failure creates a recogniser.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            listener?.onError(NRError(RecognitionErrorCodes.ERROR_PERMISSIONS, "RECORD_AUDIO not granted"))
            return
        }

        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener?.onError(NRError(VoiceRecognizerSpace.VOICE_RECOGNITION_NOT_AVAILABLE,
                "no speech recognition service"))
            return
        }

        // Settings are read on each start, so a changed partialResultsEnabled or timeout takes
        // effect at the next start. The language goes in as a language tag, e.g. Locale.US as
        // en-US.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.toLanguageTag())
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResultsEnabled)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // Added only when set, and converted to a long, e.g. 1500 becomes 1500L.
        speechCompleteSilenceTimeout?.let {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, it.toLong())
        }

        // The same recogniser is reused across starts. A new one is made only on first use or
        // after release.
        val speechRecognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(this)
            recognizer = it
        }
        // onStart comes before listening begins, so the listener gets it even when the recogniser
        // then reports an error.
        listener?.onStart()
        speechRecognizer.startListening(intent)
    }

    override fun stop() {
        recognizer?.stopListening()
    }

    override fun cancel() {
        recognizer?.cancel()
    }

    override fun registerListener(speechedTextListener: SpeechedTextListener) {
        listener = speechedTextListener
    }

    override fun release() {
        recognizer?.destroy()
        recognizer = null
        listener = null
    }

    override fun onReadyForSpeech(params: Bundle?) {
        listener?.onPrepared()
    }

    override fun onBeginningOfSpeech() {
        listener?.onActive()
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {}

    override fun onPartialResults(partialResults: Bundle?) {
        // Missing or empty partial text is skipped.
        partialResults.firstText()?.takeIf { it.isNotEmpty() }?.let { listener?.onPartialResults(it) }
    }

    /**
     * The final text is empty when there are no candidates. onStop follows the results and is not
     * sent after an error.
     */
    override fun onResults(results: Bundle?) {
        listener?.onResults(results.firstText() ?: "")
        listener?.onStop()
    }

    override fun onError(error: Int) {
        // Speech timeout and no match both mean no results. Codes not listed here become
        // ERROR_GENERAL, and the raw platform code stays in the message.
        val code = when (error) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> RecognitionErrorCodes.ERROR_TIMEOUT
            SpeechRecognizer.ERROR_NETWORK -> RecognitionErrorCodes.ERROR_NETWORK
            SpeechRecognizer.ERROR_AUDIO -> RecognitionErrorCodes.ERROR_RECORDING
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH -> RecognitionErrorCodes.ERROR_NO_RESULTS
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> RecognitionErrorCodes.ERROR_RECOGNIZER_BUSY
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> RecognitionErrorCodes.ERROR_PERMISSIONS
            else -> RecognitionErrorCodes.ERROR_GENERAL
        }
        listener?.onError(NRError(code, "speech recognizer error $error"))
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}

    /**
     * Gives the first result string, or null when the bundle or its list is missing or empty.
     */
    private fun Bundle?.firstText(): String? =
        this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
}
