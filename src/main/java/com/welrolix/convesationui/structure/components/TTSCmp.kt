/*
 * Wraps a TTSController as a chat component: it delegates the controller interface to ttsEngine,
 * applies keyed settings from update and registers itself as the engine's service listener. Engine
 * start, end and error callbacks become readout_start and readout_end notifications sent through
 * noticeDispatcher. The notifiable cancels reading on stop or chat-end notifications. clear undoes
 * the setup by stopping, releasing the parser, detaching the config callback and unregistering.
 */
package com.welrolix.convesationui.structure.components

import android.util.Log
import com.welrolix.accessibility.voice.engines.textToSpeech.TTSController
import com.welrolix.accessibility.voice.engines.textToSpeech.TTSServiceListener
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.convesationui.bot.ReadoutMessage
import com.welrolix.sdkcore.model.Parser
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
import java.util.Locale

private const val TAG = "TTSCmp"

internal open class TTSCmp(private val ttsEngine: TTSController): ChatComponent<Pair<String, Any?>>, TTSController by ttsEngine, TTSServiceListener {

    override var noticeDispatcher: DispatchContinuation? = null
    private val readParser = TTSReadParser()

    /**
     * Stored on readParser, which the engine reads through once a parser arrives via update.
     */
    fun setReadAlter(alter: ((ReadRequest, (ReadRequest)->Unit)->Unit)? = null){
        readParser.readAlter = alter
    }

    var config : TTSConfig? = null
            set(value) {
                field = value

                // A null config leaves the engine's current values unchanged; otherwise all four
                // are copied together.
                value?.toTTSConfig?.let {
                    ttsEngine.speechRate = it.speechRate
                    ttsEngine.pitch = it.pitch
                    ttsEngine.language = it.language
                    ttsEngine.volume = it.volume
                }
            }

    private val notifiable = object : Notifiable {
        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            Log.v(TAG, "onNotify: ${notification.notification}")
            when (notification.notification) {
                "readout_stop_request",
                "voice_stop_request",
                "on_chat_end" -> {
                    readParser.cancel()
                    ttsEngine.isActive = false
                }
            }
        }
        override fun notifications(): ArrayList<String> = arrayListOf("readout_stop_request",
            "on_chat_end", "voice_stop_request")
    }

    override fun pause() {
        super<ChatComponent>.pause()
        ttsEngine.stop()
    }

    /**
     * serviceListener is set after every call, whatever the key, so even an unmatched key attaches
     * this listener. A value of the wrong type fails its cast, and a null language throws.
     */
    override fun update(data: Pair<String, Any?>) {
        when (data.first) {
            TTSStopKey -> ttsEngine.stop()
            TTSActiveKey -> ttsEngine.isActive =
                InputMethod.Voice.sameAs(data.second)
            // The engine is given readParser rather than the supplied parser, so reads pass
            // through the hook set by setReadAlter.
            TTSParser -> {
                readParser.parser = data.second as Parser<Any, ReadoutMessage?>
                ttsEngine.parser = readParser
            }
            "Rate" -> ttsEngine.speechRate = data.second as Float?
            "Pitch" -> ttsEngine.pitch = data.second as Float?
            "Volume" -> ttsEngine.volume = data.second as Float?
            "language" -> ttsEngine.language = (data.second as Locale)
        }
        ttsEngine.serviceListener = this
    }

    override fun clear() {
        stop()
        ttsEngine.clear()
        readParser.release()

        config?.onPropChanged(null)

        noticeDispatcher?.also {
            it.unregister(notifiable)
        }
        // After this, onStart, onEnd and onError send nothing.
        noticeDispatcher = null
    }

    override fun onStart() {
        Log.d(TAG, "Got read onStart event passing ReadoutStart notification")
        noticeDispatcher?.notify(Notification("readout_start"))
    }

    override fun onEnd(hasFinished: Boolean) {
        Log.d(TAG, "Got read onEnd event, did finish = $hasFinished, passing ReadoutEnd notification")
        noticeDispatcher?.notify(Notification("readout_end"))
    }

    /**
     * Errors also report readout_end, so listeners get the same end signal whether reading
     * finished, stopped or failed.
     */
    override fun onError(error: NRError) {
        Log.e(TAG, "Got read onError event, $error\npassing ReadoutEnd notification")
        noticeDispatcher?.notify(Notification("readout_end"))
    }

    /**
     * Returns the same instance every time, so the object clear unregisters is the one handed out.
     */
    override val notifier: Notifiable get() = notifiable

    /**
     * Keys matched by update, which also matches the literals Rate, Pitch, Volume and language,
     * the keys TTSConfig passes to its change callback.
     */
    companion object {
        const val AlterWaitTimeout = 20000L
        const val TTSParser = "parser"
        const val TTSStopKey = "Stop"
        const val TTSActiveKey = "Active"
    }
}
