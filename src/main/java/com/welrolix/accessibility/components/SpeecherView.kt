/*
 * A view group that triggers speech input. It builds a VoiceRecognition that uses the view itself
 * as both listener and action view, passes every recognition callback on to one registered
 * SpeechedTextListener, and writes partial and final text into an output TextView. That TextView
 * is set through bindOutputView or, when a textView attribute was given in XML, found in the
 * parent when the view is attached. Call release to free the recognizer and drop the references
 * the view holds.
 */
package com.welrolix.accessibility.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrolix.accessibility.R
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognition
import com.welrolix.accessibility.voice.engines.SpeechToText
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.searchForView

open class SpeecherView : ViewGroup, SpeechedTextListener {

    private var myClickListener: OnClickListener? = null

    /**
     * This is built during property initialization, after the superclass constructor has run, so
     * context is already available. The recognizer uses a SpeechToText engine.
     */
    protected val voiceRecognition : VoiceRecognition =
            VoiceRecognition.create(context) {
                speechAdminister{ SpeechToText(context) }
                speechListener { this@SpeecherView }
                bindActionView { this@SpeecherView }
            }

    private var textView: TextView? = null
    protected var innerListener: SpeechedTextListener? = null
    private var textId: Int = View.NO_ID

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {

        if (attributes != null) {
            val array = context.obtainStyledAttributes(attributes, R.styleable.SpeecherView, 0, 0)

            try {
                textId = array.getResourceId(R.styleable.SpeecherView_textView, View.NO_ID)
                id = View.NO_ID

            } catch (e: Exception) {
                textView = null

            } finally {
                array.recycle()
            }
        }

        // The view is clickable so it can act as the trigger, but it is kept out of the focus
        // order.
        isClickable = true
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * The method is empty, so any children added to this group are never positioned.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // leave blank
    }

    fun bindOutputView(textView: TextView){
        this.textView = textView
    }

    open fun registerListener(listener: SpeechedTextListener) {
        this.innerListener = listener
    }

    override fun onPartialResults(text: String) {
        innerListener?.onPartialResults(text)
        textView?.text = text
    }

    override fun onResults(text: String) {
        innerListener?.onResults(text)
        textView?.text = text
    }

    override fun onActive() {
        innerListener?.onActive()
    }

    override fun onPrepared() {
        innerListener?.onPrepared()
    }

    override fun onStart() {
        innerListener?.onStart()
    }

    override fun onStop() {
        innerListener?.onStop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // This runs only when an id came from XML. It replaces any TextView set through
        // bindOutputView with the search result, which may be null.
        if (textId != View.NO_ID) {
            this.textView = parent.let {
                    (it as ViewGroup).searchForView(textId) as TextView?
            }
        }
    }

    override fun onError(error: NRError) {
        innerListener?.onError(error)
    }

    /**
     * After this, any callbacks that still arrive reach no listener and update no text.
     */
    fun release() {
        isEnabled = false
        voiceRecognition.release()
        innerListener = null
        myClickListener = null
        this.textView = null
    }

    fun cancelSpeech() {
        voiceRecognition.speechAdminister?.cancel()
        innerListener?.onCancel()
    }

    fun stop() {
        voiceRecognition.speechAdminister?.stop()
    }

    /**
     * Keeps its own copy because View has no getter for its click listener, and getOnClickListener
     * returns that copy.
     */
    override fun setOnClickListener(clickListener: OnClickListener?) {
        super.setOnClickListener(clickListener)
        myClickListener = clickListener
    }

    fun getOnClickListener() = myClickListener
}
