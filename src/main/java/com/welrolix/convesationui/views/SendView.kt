/*
 * Shows a send control and, when speech recognition is on, a speech-input child side by side in a
 * horizontal row, and switches their visibility and clickability by input state. changeState
 * passes each requested state through the optional onStateChange hook; applyState then records it
 * and runs one of the onIdle, onSpeech, onSend, onReadout or onNone hooks, which update this
 * layout and pass the state on to the speech child. Turning speech on through voiceSupport or
 * enableSpeech builds that child, and onViewAdded wires its click wrapper and brings it to the
 * current state. Turning speech off releases the child and removes it. Each constructor stores
 * attrs before calling init, so a speech child built later reads the same XML attributes.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrolix.accessibility.components.SpeecherView
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.providers.InputCmpState
import com.welrolix.convesationui.structure.providers.InputCmpState.Idle
import com.welrolix.convesationui.structure.providers.InputCmpState.None
import com.welrolix.convesationui.structure.providers.InputCmpState.Readout
import com.welrolix.convesationui.structure.providers.InputCmpState.Send
import com.welrolix.convesationui.structure.providers.InputCmpState.Speech
import com.welrolix.convesationui.structure.providers.InputControllersHandler
import com.welrolix.convesationui.structure.providers.SendUIConfig
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.sdkcore.utils.DispatchContinuation
import kotlin.properties.Delegates

open class SendView : LinearLayout, InputControllersHandler {

    override var noticeDispatcher: DispatchContinuation? = null
    protected var state: InputCmpState = InputCmpState.None

    override var onStateChange: ((InputCmpState) -> InputCmpState)? = null

    /**
     * Passes a new config to the speech child only when it is not equal to the old one; if there
     * is no child yet, the value is kept for initSpeecherView.
     */
    private var speecherUIConfig: SendUIConfig.SpeecherUIConfig by Delegates.observable(SendUIConfig.SpeecherUIConfig(context)) { _, oldValue, newValue ->
        if (oldValue != newValue)
            speecherView?.setUIConfig(newValue)
    }

    /**
     * Creates a new Send View
     */
    constructor(context: Context) : super(context) {
        this.attrs = null
        init()
    }

    private fun init(attrs: AttributeSet? = null) {
        // Only fills in wrap-content params when none are set yet, so params that are already
        // present are kept.
        if (layoutParams == null) {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        }

        orientation = HORIZONTAL

        // Styles the send TextView and adds it as a child before the first state change runs.
        applyAttributes(attrs)
        changeState(InputCmpState.None)

        // Starts the isViewEnabled flag from the view's enabled state at the end of construction.
        _viewEnabled = isEnabled
    }

    private fun applyAttributes(attrs: AttributeSet? = null) {

        // With no attributes the array is null, and applySendAttributes skips the XML styling but
        // still sets up and adds altSend.
        val typedArray: TypedArray? = attrs?.let { context.obtainStyledAttributes(attrs, R.styleable.SendView, 0, 0) }

        try {
            applySendAttributes(typedArray)
        } catch (e: Exception) {
            // Any exception while reading attributes is logged and dropped, so construction goes
            // on; the finally block still recycles the array.
            Log.d("", "")
        } finally {
            typedArray?.recycle()
        }
    }

    /**
     * @suppress
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        this.attrs = attrs
        init(attrs)
    }

    /**
     * @suppress
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.attrs = attrs
        init(attrs)
    }

    override fun pause() {
        Log.v("sendView", "pause:")

        speecherView?.cancelSpeech()
        // Stops any speech in progress, then moves to the state that InputCmpState.getPassiveState
        // gives for the current one.
        changeState(InputCmpState.getPassiveState(state))
    }


    override fun canSupport(voiceSupport: VoiceSupport): Boolean {
        return VoiceSupport.SpeechRecognition.contains(voiceSupport)
    }

    /**
     * The lambda's result decides the veto: unsupported values are rejected and the old value
     * stays. enableSpeech runs on any change before that decision, so the speech child follows
     * newValue even when the assignment is refused.
     */
    override var voiceSupport: VoiceSupport by Delegates.vetoable(VoiceSupport.None) { _, oldValue, newValue ->
        val canSupport = canSupport(newValue)
        if (oldValue != newValue)
            enableSpeech(newValue.speechRecognition)

        canSupport
    }

    override val isSpeechEnabled: Boolean
        get() = voiceSupport.speechRecognition

    /**
     * Creates the child only when there is none, and removes it only when one exists, so repeated
     * calls with the same flag do nothing.
     */
    override fun enableSpeech(enable: Boolean) {
        if (speecherView == null && enable) {
            initSpeecherView(attrs)
        } else if (speecherView != null && !enable) {
            speecherView?.release()
            Log.d("autocomplete", "removing speecher view from parent")
            removeView(speecherView)
            // Clearing the field makes onIdle treat the view as having no speech input.
            speecherView = null
        }
    }


    override var isViewEnabled: Boolean get() {
        return _viewEnabled
    }
    set(value) {
        _viewEnabled = value
        // Selection is the inverse of the flag: setting it to false marks the view selected.
        isSelected = !value
    }

    private var _viewEnabled: Boolean = false
    val attrs: AttributeSet?

    open var speecherView: StatefulSpeecherView? = null

    /**
     * @suppress
     */
    val altSend: TextView by lazy { TextView(context) }

    override val view: View
        get() = this

    /**
     * A repeated state is skipped unless forced. The state is stored before the hook runs, so the
     * hook sees the new value. Any state not listed here goes to onNone.
     */
    override fun applyState(icState: InputCmpState, forceState: Boolean) {
        if (!forceState && state == icState) return
        state = icState
        when (icState) {
            Idle -> onIdle()
            Speech -> onSpeech()
            Send -> onSend()
            Readout -> onReadout()
            else -> onNone()
        }
    }

    protected fun changeState(stateChange: InputCmpState) {
        // The hook may replace the requested state. For example, if it returns Send when asked for
        // Idle, onSend runs. With no hook set, the requested state is applied as is.
        applyState(onStateChange?.invoke(stateChange) ?: stateChange)
    }

    override fun onReadoutEnd() {
        changeState(Idle)
    }

    protected open fun onSpeech() {
    }

    protected open fun onNone() {
        // Hides the whole layout and makes it not clickable.
        visibility = GONE
        altSend.visibility = GONE
        isSelected = false
        speecherView?.applyState(None)
        isClickable = false
        requestLayout()
    }

    protected open fun onReadout() {
    }

    protected open fun onIdle() {
        if (speecherView == null) {
            // Idle with no speech child falls back to None, so state ends as None. This call skips
            // onStateChange.
            applyState(None)
        } else {
            isSelected = false
            visibility = VISIBLE
            altSend.visibility = GONE
            speecherView?.applyState(Idle)
            isClickable = true
            requestLayout()
        }
    }

    protected open fun onSend() {
        visibility = VISIBLE
        // Shows the send TextView next to the speech child.
        altSend.visibility = VISIBLE
        isSelected = false
        speecherView?.applyState(Send)
        isClickable = true
        requestLayout()
    }

    override fun setUIConfig(viewConfig: SendUIConfig) {

        speecherUIConfig = viewConfig.speecherUIConfig

        altSend.apply {
            contentDescription = viewConfig.sendContentDescription
            viewConfig.sendImage?.let {
                // A send image replaces the text and hint with an end drawable; without one, the
                // text is left as it is.
                setCompoundDrawablesWithIntrinsicBounds(null, null, it, null)
                text = ""
                hint = ""
            }
        }
    }

    protected open fun initSpeecherView(attrs: AttributeSet? = null) {

        StatefulSpeecherView(context, attrs).apply {

            // Zero width with weight 1 lets the speech child take the width left beside altSend.
            layoutParams = LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 1.0f
            }

            attrs?.let {
                // An unset speechDrawable resolves to R.drawable.recording_white.
                context.obtainStyledAttributes(it, R.styleable.SendView, 0, 0)?.let { typedArray ->
                    typedArray.getResourceId(
                        R.styleable.SendView_speechDrawable,
                        R.drawable.recording_white
                    ).takeIf { it > -1 }?.let {
                        ContextCompat.getDrawable(context, it)?.let {
                            setImageDrawable(it)
                        }
                    }
                    // An unset speech_cd gives a null content description.
                    contentDescription = typedArray.getString(R.styleable.SendView_speech_cd)
                }
            }

            // Applied after the attribute values, so anything the config sets takes precedence
            // over them.
            this.setUIConfig(speecherUIConfig)

        }.also {
            // The field is set before addView, so the click wrapper installed from onViewAdded can
            // already read it.
            speecherView = it
            Log.v("autocomplete", "adding speecher view into parent")
            addView(it)
        }
    }

    override fun onViewAdded(child: View?) {
        (child as? StatefulSpeecherView)?.let {

            Log.v("autocomplete", "onViewAdded: child is speecher view")

            prepareListeners(it)
            it.applyState(state, true)
        }
    }

    protected open fun prepareListeners(speecher: SpeecherView) {
        Log.v("autocomplete", "preparing send view listeners, speecher listener = ${speecher.getOnClickListener()}")

        // Wraps the listener already on the speecher, so that listener still runs, but only when
        // the click leaves the speech child selected.
        speecher.setOnClickListener(
            /**
             * A [View.OnClickListener] wrapper class added to the listeners flow.
             *
             * @param innerListener the listener to be added to the flow.
             */
            SpeechClickListener(speecher.getOnClickListener())
        )
        speecher.setEnabled(true)
    }

    /**
     * @suppress
     */
    private fun applySendAttributes(typedArray: TypedArray?) {

        typedArray?.apply {

            // The text branch runs only when the resolved id is -1. applyIcon returns Unit, so a
            // drawable that fails to load does not fall through to the text branch.
            getResourceId(R.styleable.SendView_sendDrawable, R.drawable.send)
                .takeIf { it != -1 }

                ?.let { applyIcon(ContextCompat.getDrawable(context, it)) }
                ?: let {

                    altSend.apply {
                        // Text is looked up from sendText first, then android:text, then
                        // R.string.send.
                        text = resources.getString(
                            getResourceId(
                                R.styleable.SendView_sendText, getResourceId(
                                    R.styleable.SendView_android_text,
                                    R.string.send
                                )
                            )
                        )
                        hint = getString(R.styleable.SendView_android_hint)
                        // -1 also serves as the not-set marker, so a color that packs to -1 is
                        // never applied.
                        getColor(R.styleable.SendView_android_textColor, -1).takeIf { it != -1 }
                            ?.let { setTextColor(it) }

                        textSize = getDimensionPixelSize(
                            R.styleable.SendView_android_textSize,
                            resources.getDimensionPixelSize(R.dimen.sendview_text_size)
                        ).toFloat()
                    }
                }

            // When send_cd is unset, the hint is used as the content description.
            altSend.contentDescription = getString(R.styleable.SendView_send_cd)
                ?: getString(R.styleable.SendView_android_hint)
        }

        // Runs with or without attributes: removes the background and padding, fills the height,
        // and stays hidden until onSend.
        altSend.apply {
            background = null
            setPadding(0, 0, 0, 0)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            visibility = GONE
        }

        addView(altSend)
    }


    /**
     * @suppress
     */
    override fun setSendClickListener(l: OnClickListener?) {
        // Clicks go to altSend only; the layout itself never gets a listener.
        altSend.setOnClickListener(l)
    }

    /**
     * Sets [View.OnClickListener] toSendView
     * @param l the listener to set.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        // Routed to altSend, so setting a click listener on the layout only affects the send
        // control.
        setSendClickListener(l)
    }

    /**
     * Registers a SpeechedTextListener on the speecher view.
     * @param speechedTextListener the listener to set.
     */
    override fun setSpeechedTextListener(speechedTextListener: SpeechedTextListener) {
        speecherView?.registerListener(speechedTextListener)
    }

    /**
     * Drops the speech child, the send listener and the dispatcher.
     */
    override fun clear() {
        speecherView?.release()
        speecherView = null
        setSendClickListener(null)
        this.noticeDispatcher = null
    }

    private fun applyIcon(ico: Drawable?) {
        // A null drawable leaves altSend unchanged.
        ico?.let { altSend }?.run {
            setCompoundDrawablesWithIntrinsicBounds(null, null, ico, null)
            compoundDrawablePadding = 0
            includeFontPadding = false
        }
    }

    /**
     * A [View.OnClickListener] wrapper class added to the listeners flow.
     *
     * @param innerListener the listener to be added to the flow.
     */
    open inner class SpeechClickListener (
        private val innerListener: OnClickListener?
    ) : View.OnClickListener {

        /**
         * @suppress
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        override fun onClick(v: View) {

            // Flips this layout's own selection on each click.
            val selected = isSelected

            isSelected = !selected

            Log.v("inputEvents", "onClick: selected = $selected, this@SendView.isSelected = ${isSelected},speecherView?.isSelected = ${speecherView?.isSelected}")

            when {
                // Decided by the speech child's selection, not this layout's. If the child is
                // selected, the wrapped listener runs; otherwise any speech in progress is
                // cancelled.
                speecherView?.isSelected == true -> innerListener?.onClick(v)

                else -> {
                    speecherView?.cancelSpeech()
                }
            }

        }
    }
}
