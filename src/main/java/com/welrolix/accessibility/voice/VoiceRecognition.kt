/*
 * Assembles a speech provider, a result listener and optional trigger and output views into one
 * holder, which can only be built through the nested Builder. build fills in missing parts with a
 * SpeechToText engine and with a listener that writes results into the output view. It then
 * registers that listener and calls the private constructor. The constructor records the
 * RECORD_AUDIO check and makes a click on the action view start recording; release frees the
 * engine and drops every reference.
 */
package com.welrolix.accessibility.voice

import android.Manifest
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrolix.accessibility.voice.engines.SpeechToText

class VoiceRecognition private constructor(
    context: Context,
    var speechAdminister: SpeechRecognitionProvider? = null,
    var speechListener: SpeechedTextListener? = null,
    var actionView: View? = null,
    var outputView: TextView? = null
) {
    /**
     * Only init sets this, to the checkSelfPermission result; the -1 default equals
     * PERMISSION_DENIED.
     */
    internal var permissionStatus: Int = -1

    init {
        permissionStatus = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        )
        // The lambda reads speechAdminister at click time, so clicks do nothing once release has
        // nulled it.
        actionView?.setOnClickListener { v: View? -> speechAdminister?.start() }
    }

    fun release() {
        speechAdminister?.release()
        speechAdminister = null
        speechListener = null
        actionView = null
        outputView = null
    }

    companion object {
        fun create(context: Context, init: Builder.() -> Unit) =
            Builder(init).build(context)
    }

    class Builder private constructor() {

        private var speechRecognizer: SpeechRecognitionProvider? = null
        private var speechListener: SpeechedTextListener? = null
        private var actionView: View? = null
        private var outputView: TextView? = null

        constructor(init: Builder.() -> Unit) : this() {
            this.init()
        }

        fun speechAdminister(init: (Builder.() -> SpeechRecognitionProvider)) = apply {
            this.speechRecognizer = init()
        }

        fun speechAdminister(provider: SpeechRecognitionProvider) = apply {
            this.speechRecognizer = provider
        }

        fun speechListener(listener: SpeechedTextListener) = apply {
            this.speechListener = listener
        }

        fun speechListener(init: (Builder.() -> SpeechedTextListener)) = apply {
            this.speechListener = init()
        }

        fun bindActionView(init: Builder.() -> View) = apply {
            this.actionView = this.init()
        }

        fun bindOutputView(init: Builder.() -> TextView) = apply {
            this.outputView = this.init()
        }

        fun build(context: Context): VoiceRecognition {
            // A provider given through either speechAdminister overload suppresses the default
            // SpeechToText engine.
            speechRecognizer = speechRecognizer ?: SpeechToText(context)
            speechListener = speechListener ?: object : SpeechedTextListener {
                override fun onResults(text: String) {
                    outputView?.text = text
                }
            }
            // The non-null assertion holds because the line above always assigns a listener.
            speechRecognizer?.registerListener(speechListener!!)
            return VoiceRecognition(
                context,
                speechRecognizer,
                speechListener,
                actionView, outputView
            )
        }
    }
}
