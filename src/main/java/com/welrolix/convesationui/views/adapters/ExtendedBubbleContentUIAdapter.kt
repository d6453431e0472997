/*
 * Extends the bubble content adapter contract with an optional text background setter that does
 * nothing by default.
 */
package com.welrolix.convesationui.views.adapters

import android.graphics.drawable.Drawable

interface ExtendedBubbleContentUIAdapter: BubbleContentUIAdapter {

    fun setTextBackground(background: Drawable?) {}
}
