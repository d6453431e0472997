package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import android.view.ViewGroup

class StatusIconConfig {

    /**
     * Defaults to 1, which selects iconOk. Codes -1 and 2 both select iconPending, and unlisted
     * codes give no icon.
     */
    var status = 1

    var iconOk: Drawable? = null

    var iconPending: Drawable? = null

    var iconBroken: Drawable? = null

    var iconError: Drawable? = null

    var margin = 0

    var width = ViewGroup.LayoutParams.WRAP_CONTENT

    var height = ViewGroup.LayoutParams.WRAP_CONTENT

    // Icon matching the current status code
    val icon: Drawable?
        get() = when(status){
            -2 -> iconBroken
            -3 -> iconError
            -1, 2 -> iconPending
            1 -> iconOk
            else -> null
        }
}
