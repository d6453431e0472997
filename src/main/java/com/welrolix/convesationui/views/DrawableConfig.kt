package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable

/**
 * A compound drawable of a text component, with its padding and its location (as placeDrawable
 * takes it). Null fields are not applied.
 */
class DrawableConfig(var drawable: Drawable? = null) {
    var compoundDrawablesPadding: Int? = null
    var drawableLocation: Int? = null
}
