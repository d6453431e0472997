/*
 * Holds the status icon drawables and size settings, and picks the drawable that matches the
 * stored status code; StatusView fills it and reads icon from it.
 */
package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.welrolix.sdkcore.model.StatementModels

class StatusIconConfig {

    var status = StatementModels.StatusOk

    var iconOk: Drawable? = null

    var iconPending: Drawable? = null

    var iconBroken: Drawable? = null

    var iconError: Drawable? = null

    var margin = 0

    /**
     * WRAP_CONTENT is negative, so StatusView treats it as having no explicit size and uses the
     * drawable's intrinsic size instead.
     */
    var width = ViewGroup.LayoutParams.WRAP_CONTENT

    var height = ViewGroup.LayoutParams.WRAP_CONTENT

    // Icon matching the current status code
    val icon: Drawable?
        get() = when(status){
            StatementModels.StatusBroken -> iconBroken
            StatementModels.StatusError -> iconError
            // Pending and Sent share one drawable. An unknown code yields null, so StatusView
            // attaches nothing and only logs.
            StatementModels.StatusPending, StatementModels.StatusSent -> iconPending
            StatementModels.StatusOk -> iconOk
            else -> null
        }
}
