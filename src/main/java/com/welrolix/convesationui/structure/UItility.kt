/*
 * Extension helpers for Android views. They apply a StyleConfig to text, tint and place compound
 * drawables, detach a view from its parent, convert stored chat elements, and start or stop
 * animated drawables. Each helper acts only on its receiver.
 */
package com.welrolix.convesationui.structure

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.nanoengine.model.configuration.StyleConfig

/**
 * The value depends on whether the API level is below JELLY_BEAN_MR1, and the start constant below
 * works the same way.
 */
internal val ConstraintEndCompat = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) 2 else 7

internal val ConstraintStartCompat = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) 1 else 6

/**
 * Each attribute takes the config's value, or else the default's. A null result leaves the view
 * unchanged, and a size of -1 or a colour of -666 is skipped. For example, a config with no size
 * and a default of 14 sets 14sp.
 */
fun TextView.setStyleConfig(styleConfig: StyleConfig, defaultStyle: StyleConfig = StyleConfig.empty()) {
    (styleConfig.size ?: defaultStyle.size)?.run {
        if (this != -1)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, this.toFloat())
    }

    (styleConfig.color ?: defaultStyle.color)?.also {
        if (it != -666)
            setTextColor(it)
    }

    (styleConfig.font ?: defaultStyle.font)?.run {
        setTypeface(this)
    }
}

fun TextView.setCompoundDrawableColor(compoundLocation: Int, @ColorInt color: Int) {
    compoundDrawables[compoundLocation]?.run {
        // A colour of -666 removes the tint instead of applying one. If there is no drawable at
        // that position, nothing happens.
        if (color == -666) clearColorFilter()
        else setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}

/**
 * A null bounds entry keeps the drawable's current edge. The other three compound slots are set to
 * null, which replaces whatever was there.
 */
fun TextView.placeDrawable(drawable: Drawable?, drawablePosition: Int, bounds: Array<Int?> = arrayOfNulls(4)) {
    drawable?.run { setBounds(
            bounds[0] ?: drawable.bounds.left,
            bounds[1] ?: drawable.bounds.top,
            bounds[2] ?: drawable.bounds.right,
            bounds[3] ?: drawable.bounds.bottom)
    }

    val drawablesArr: Array<Drawable?> = arrayOfNulls(4)
    drawablesArr[drawablePosition] = drawable
    setCompoundDrawables(drawablesArr[0], drawablesArr[1], drawablesArr[2], drawablesArr[3])
}

fun View.removeViewFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun StorableChatElement.toChatElement() = (this as? ChatElement) ?: ContentChatElement(this)

/**
 * A StateListDrawable passes the call to its current state drawable, and drawable types not listed
 * here are left alone.
 */
fun Drawable.animate(start: Boolean) {

    if (this is StateListDrawable) this.current.animate(start)

    else if (this is AnimationDrawable) {
        let {
            if (start) it.start()
            else it.stop()
        }

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && this is AnimatedVectorDrawable) {
        let {
            if (start) it.start()
            else it.stop()
        }

    } else if (this is AnimatedVectorDrawableCompat) {
        let {
            if (start) it.start()
            else it.stop()
        }
    }
}
