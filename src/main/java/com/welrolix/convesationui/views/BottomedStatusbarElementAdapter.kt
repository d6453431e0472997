/*
 * Adapts a chat bubble's TextView and a separate status bar to ElementContentAdapter. Text,
 * padding, margins and styling act on the TextView, while status, timestamp and status-bar calls
 * go unchanged to the StatusbarAdapter. Text styling has two layers, a default read from the
 * TextView at construction and a caller style over it, and setting either re-applies both. With a
 * null TextView, the text operations are skipped.
 */
package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import android.text.method.MovementMethod
import android.view.ViewGroup
import android.widget.TextView
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.StatusbarAdapter
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

class BottomedStatusbarElementAdapter(var textView: TextView?, private val statusbarAdapter: StatusbarAdapter): ElementContentAdapter {

    /**
     * Read each time text is set, so a change affects only the next assignment of text.
     */
    override var adaptSelectableText: Boolean = true

    /**
     * Captured from the TextView in init; with no TextView, its fields are built from nulls.
     */
    private var defaultTextStyle: StyleConfig = StyleConfig.empty()
        set(value) {
            field = value
            setChatTextStyle()
        }

    /**
     * Caller style layered over the default; each assignment restyles the TextView at once.
     */
    var textStyle: StyleConfig =  StyleConfig.empty()
        set(value) {
            field = value
            setChatTextStyle()
        }

    init {
        defaultTextStyle = StyleConfig(
            textView?.textSize?.toInt(),
            textView?.currentTextColor,
            textView?.typeface
        )
    }

    override fun setTextAlignment(alignment: Int) {
        textView?.gravity = alignment
    }

    /**
     * Margins apply only when the TextView's layout params support them; otherwise the call does
     * nothing.
     */
    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (textView?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            setMargins(left, top, right, bottom)
        }
    }

    override fun setStatusbarAlignment(alignment: Int) {
        statusbarAdapter.setStatusbarAlignment(alignment)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        textView?.setPadding(left, top, right, bottom)
    }

    override fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {
        statusbarAdapter.setStatusMargins(left, top, right, bottom)
    }

    override fun setMovementMethod(movement: MovementMethod?) {
        textView?.movementMethod = movement
    }

    override var textBackground: Drawable?
        get() = textView?.background
        set(value) {
            textView?.background = value
        }

    override fun enableStatusbar(enable: Boolean) = statusbarAdapter.enableStatusbar(enable)

    override fun enableStatus(enable: Boolean) = statusbarAdapter.enableStatus(enable)

    override fun enableTimestamp(enable: Boolean) = statusbarAdapter.enableTimestamp(enable)

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) = statusbarAdapter.setStatusIconConfig(statusIcon)

    override fun setStatusTextStyle(textStyle: StyleConfig) = statusbarAdapter.setStatusTextStyle(textStyle)

    override fun setStatusIconConfig(statusIconStyle: Int) = statusbarAdapter.setStatusIconConfig(statusIconStyle)

    override fun setStatus(status: Int, statusText: String?) = statusbarAdapter.setStatus(status, statusText)

    override var time: Long
        get() = statusbarAdapter.time
        set(value) {
            statusbarAdapter.time = value
        }

    override var text: CharSequence?
        get() = textView?.text
        set(value) {
            // Selectability is set before the text, so each new value picks up the current
            // adaptSelectableText setting.
            textView?.apply {
                setTextIsSelectable(adaptSelectableText)
                setText(value, TextView.BufferType.SPANNABLE)
            }
        }

    override fun setDefaultTimestampStyle(defaultTimestampStyle: TimestampStyle) {
        statusbarAdapter.setDefaultTimestampStyle(defaultTimestampStyle)
    }

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        statusbarAdapter.setTimestampStyle(timestampStyle)
    }

    override fun setDefaultStyle(defaultTextStyle: StyleConfig, defaultTimestampStyle: TimestampStyle) {
        // The timestamp default is always forwarded, and the status bar drops empty ones itself;
        // an empty text style is dropped here, keeping the current one.
        setDefaultTimestampStyle(defaultTimestampStyle)
        defaultTextStyle.takeIf { !it.isEmpty() }?.let { this.defaultTextStyle = it }
    }

    override fun setStyle(textStyle: StyleConfig, timestampStyle: TimestampStyle) {
        // Same split as setDefaultStyle, for the caller layer.
        setTimestampStyle(timestampStyle)
        textStyle.takeIf { !it.isEmpty() }?.let { this.textStyle = it }
    }

    private fun setChatTextStyle() {
        textView?.apply {
            setStyleConfig(textStyle, defaultTextStyle)
        }
    }

    override fun setLinkTextColor(color: Int) {
        textView?.setLinkTextColor(color)
    }

    override fun clear() {
        // Besides emptying the text, clear turns off selection and removes the movement method,
        // which text and setMovementMethod set again later. It then forces a fresh layout and
        // clears the status bar.
        textView?.text = ""
        textView?.let {
            it.setTextIsSelectable(false)
            it.movementMethod = null
            it.forceLayout()
            it.requestLayout()
        }
        statusbarAdapter.clear()
    }
}
