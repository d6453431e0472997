/*
 * Applies optional text styling to a TextView, and leaves each property as it was when its
 * argument is null.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.Typeface
import android.widget.TextView
import androidx.annotation.ColorInt

internal fun TextView.setTextProperties(hGravity: Int?, vGravity: Int?, textSize: Float?, @ColorInt textColor: Int?, font: Typeface?){

    // Both gravities are ORed into one value, e.g. Gravity.START or Gravity.CENTER_VERTICAL. If
    // only one is non-null it is set alone, and if both are null the current gravity stays.
    if (hGravity != null && vGravity != null) {
        gravity = hGravity or vGravity
    } else if (hGravity != null) {
        gravity = hGravity
    } else if (vGravity != null) {
        gravity = vGravity
    }

    if (textSize != null) this.textSize = textSize

    if (textColor != null) {
        setTextColor(textColor)
    }

    if (font != null) {
        typeface = font
    }
}
