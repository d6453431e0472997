/*
 * Shows an element's text in one inner text view added to a frame: the frame carries the
 * background and margins, while padding, style, gravity, link color and movement go to the inner
 * view. Timestamp styles and the time are accepted for the content adapter's contract but never
 * drawn, so this content shows text only.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

/**
 * A text content with no status bar, as system messages show it. The time is kept but not shown.
 */
class ContentTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), ElementContentAdapter {

    private val textView: TextView = AppCompatTextView(context).also { addView(it) }

    override var adaptSelectableText: Boolean = false

    override var time: Long = 0

    override var text: CharSequence?
        get() = textView.text
        set(value) {
            // Selectability is applied each time text is set, so adaptSelectableText must be set
            // before the text for a change to take effect.
            textView.setTextIsSelectable(adaptSelectableText)
            textView.setText(value, TextView.BufferType.SPANNABLE)
        }

    override var textBackground: Drawable?
        get() = background
        set(value) {
            background = value
        }

    override fun setStyle(textStyle: StyleConfig, timestampStyle: TimestampStyle) {
        textView.setStyleConfig(textStyle)
    }

    override fun setDefaultStyle(defaultTextStyle: StyleConfig, defaultTimestampStyle: TimestampStyle) {
        textView.setStyleConfig(defaultTextStyle)
    }

    override fun setLinkTextColor(color: Int) {
        textView.setLinkTextColor(color)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        textView.setPadding(left, top, right, bottom)
    }

    /**
     * Does nothing until the frame has margin-capable layout params, for example before it is
     * attached to a parent.
     */
    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as? MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }

    /**
     * The value is used as the inner view's gravity, not passed to View.setTextAlignment.
     */
    override fun setTextAlignment(alignment: Int) {
        textView.gravity = alignment
    }

    override fun setMovementMethod(movement: MovementMethod?) {
        textView.movementMethod = movement
    }

    override fun clear() {
        textView.text = ""
    }
}
