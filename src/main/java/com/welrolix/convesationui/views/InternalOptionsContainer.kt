/*
 * A LinearLayout that intercepts touch events whenever more than one pointer is down, so
 * multi-touch gestures never reach the option views inside it.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

internal class InternalOptionsContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(ev: MotionEvent?) = ev?.takeIf { it.pointerCount > 1 } != null

}
