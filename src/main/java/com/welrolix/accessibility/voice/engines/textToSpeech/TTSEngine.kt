/*
 * Wraps an Android TextToSpeech whose asynchronous init either reports an error or runs ttsReady
 * once; ttsReady sets a fallback language, checks for installed engines, attaches ProgressListener
 * and signals onReady. read speaks only after that and only while isActive holds. It sends data
 * through parser and speaks each text the parser returns. ProgressListener forwards utterance
 * events to serviceListener. clear shuts the engine down and nulls it, so later calls have no
 * effect.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeech.ERROR
import android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale

@SuppressLint("WrongConstant")
class TTSEngine(val context: Context) : TTSController {

    companion object {
        const val END = -1
        const val MESSEGE_ID = "message"
    }

    /**
     * Volume travels in the per-utterance params, not on the engine, so each non-null set replaces
     * params with a fresh Bundle on API 21+, or with a fresh map holding the utterance id below
     * that.
     */
    override var volume: Float? = null
        set(value) {

            if (value != null){
                if (SDK_INT >= 21) {
                    val param = Bundle()
                    param.putFloat("volume", value)
                    this.params = param
                } else {
                    val param = getMapParams()
                    param["volume"] = value.toString()
                    this.params = param
                }
            }

            field = value
        }

    override var speechRate: Float? = null
        set(value) {

            if (value != null) innerTextToSpeech?.setSpeechRate(value)

            field = value
        }

    override var pitch: Float? = null
        set(value) {

            if (value != null) innerTextToSpeech?.setPitch(value)

            field = value
        }

    override var isActive: Boolean = false
        set(value) {
            field = value
            // Every assignment, true or false, stops current speech; onDone sets this to false, so
            // finishing an utterance also calls stop.
            stop()
        }

    /**
     * Holds a Bundle on API 21+ and a HashMap below it; read casts by the same SDK check, so the
     * type must match that branch.
     */
    private var params: Any? = null
    override var serviceListener: TTSServiceListener? = null

    override var parser: AsyncParser? = null

    private var ready: Boolean = false

    /**
     * Starts true, so setListener reports no error before ttsReady has checked for installed
     * engines.
     */
    private var supported: Boolean = true

    private val progressListener: UtteranceProgressListener by lazy { ProgressListener() }
    /**
     * Only SUCCESS yields no message, so with a listener set, only SUCCESS reaches ttsReady.
     */
    private val onInitListener: TextToSpeech.OnInitListener = TextToSpeech.OnInitListener { status ->

        val errorMsg : String? = when (status) {
            TextToSpeech.LANG_NOT_SUPPORTED -> {
                "language not supported"
            }
            TextToSpeech.LANG_MISSING_DATA -> {
                "language not available"
            }
            TextToSpeech.SUCCESS -> {
                null
            }
            else -> {
                "some error occurred"
            }
        }

        // without a listener to report the error to, initialization goes on
        errorMsg?.let {
            serviceListener?.onError(NRError("TEXT_TO_VOICE_NOT_AVAILABLE", it))
        } ?:    ttsReady()
    }

    /**
     * Init finishes later through onInitListener, so ready stays false for a while after
     * construction.
     */
    private var innerTextToSpeech: TextToSpeech? =
        TextToSpeech(context.applicationContext, onInitListener)

    /**
     * Setting does nothing for null, for the locale already in use, or for a locale that
     * assertLanguageSupported rejects.
     */
    override var language: Locale?
        get() = innerTextToSpeech?.let { getMyLanguage(it) }
        set(value) {
            innerTextToSpeech?.let { tts ->
                tts.takeIf { getMyLanguage(it) != value }?.let {
                    value?.takeIf { assertLanguageSupported(it) }
                }?.let {
                    tts.setLanguage(it)
                }
            }
        }

    /**
     * Ignores its argument and reads innerTextToSpeech instead; any throw falls back to the
     * default locale.
     */
    private fun getMyLanguage(textToSpeech: TextToSpeech): Locale? = try {
        if (SDK_INT >= 21)
            this.innerTextToSpeech?.voice?.locale
        else
            @Suppress("DEPRECATION")
            this.innerTextToSpeech?.language
    } catch (t: Throwable){
        Locale.getDefault()
    }

    private fun ttsReady() {
        if (ready) return
        else ready = true

        innerTextToSpeech?.let { tts ->
            @Suppress("DEPRECATION")
            tts.takeIf { it.language == null }
                ?.also {
                    // Runs only when the engine has no language; it uses the current locale or
                    // else the device default, and logs when setLanguage returns ERROR.
                    tts.setLanguage(language ?: Locale.getDefault())
                        .takeIf { result -> result == ERROR }
                        ?.let {
                            Log.e("TTS", "This Language has missing data")
                        }
                }
        }

        // readiness is reported only when a TTS engine is installed
        assertServiceAvailable()
        if (supported) {
            initProgressListener()
            serviceListener?.onReady()
        }
    }

    private fun assertServiceAvailable() {

        // A null engine counts as unsupported.
        supported = this.innerTextToSpeech?.engines?.run { !isEmpty() } ?: false
    }

    private fun assertLanguageSupported(language: Locale): Boolean {

        // On API 21+ an empty or null availableLanguages rejects every locale; otherwise only
        // LANG_NOT_SUPPORTED rejects, so missing-data results still pass.
        val supported = this.innerTextToSpeech?.let { tts ->
            !(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) tts.availableLanguages.isNullOrEmpty() else false)
                    && tts.isLanguageAvailable(language) != LANG_NOT_SUPPORTED
        } ?: false

        if (!supported && ready) {
            Log.e("TTS", "This Language is not supported")
        }

        return supported
    }

    private fun initProgressListener() {
        this.innerTextToSpeech?.setOnUtteranceProgressListener(progressListener)

    }


    /**
     * Returns this for chaining; if the engine check has already failed, the new listener gets the
     * error at once.
     */
    fun setListener(serviceListener: TTSServiceListener?): TTSEngine {
        this.serviceListener = serviceListener

        if (!supported) serviceListener?.onError(
            NRError("TEXT_TO_VOICE_NOT_AVAILABLE", "language not supported"))

        return this
    }

    override fun read(data: Any?) {

        // Calls made before init or while inactive are dropped without any callback.
        if (!ready || !isActive) return

        // Null data or a missing parser drops the call; otherwise the parser decides when, and
        // with what text, to call back.
        data.takeIf {this.parser != null}?.let { nonNullData ->

            this.parser?.parse(nonNullData) {

                // The parser may answer later; a read turned off meanwhile is dropped too.
                if (!isActive) return@parse

                // Built lazily when no volume was set; below API 21 this map carries the utterance
                // id.
                if (params == null) params = getParams()

                if (Build.VERSION.SDK_INT >= 21) {
                    // QUEUE_FLUSH drops anything still queued, so each parsed text replaces the
                    // previous one.
                    innerTextToSpeech?.speak(it, TextToSpeech.QUEUE_FLUSH, params as Bundle, MESSEGE_ID)
                } else {
                    @Suppress("UNCHECKED_CAST", "DEPRECATION")
                    innerTextToSpeech?.speak(it, TextToSpeech.QUEUE_FLUSH, params as HashMap<String, String>)
                }
            }
        }
    }

    override fun isSpeaking() = innerTextToSpeech?.isSpeaking

    override fun stop() {

        innerTextToSpeech?.stop() ?: Log.e("TTS", "TextToSpeech engine is null")
    }

    override fun clear() {

        // After this, methods that go through innerTextToSpeech do nothing, and setters only store
        // their values.
        innerTextToSpeech?.shutdown()
        innerTextToSpeech?.setOnUtteranceProgressListener(null)
        serviceListener = null
        innerTextToSpeech = null
    }

    private fun getParams() : Any {
        return if (SDK_INT >= 21) Bundle() else getMapParams()
    }

    private fun getMapParams() : HashMap<String, String> {
        val map = HashMap<String, String>()
        map[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = MESSEGE_ID
        return map
    }

    inner class ProgressListener : UtteranceProgressListener() {
        var handleStopped : ((Int) -> Unit)? = null

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
        }

        /**
         * Ends the active state, so reads are dropped until isActive is set to true again.
         */
        override fun onDone(utteranceId: String?) {
            isActive = false
            serviceListener?.onEnd(true)
            Log.d("TTS", "Done speaking")
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            Log.d("TTS", "some error occurred")
            serviceListener?.onError(
                NRError(
                "VOICE_ERROR_READING",
                utteranceId)
            )
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            serviceListener?.onEnd(false)
        }

        override fun onStart(utteranceId: String?) {
            Log.d("TTS", "Started speaking")
            serviceListener?.onStart()
        }
    }

}
