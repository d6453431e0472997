/*
 * Pairs a layout resource with an optional inner view id and inflates that layout into a parent.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

open class ViewInfo(@LayoutRes val layoutRes: Int, @IdRes val innerActiveViewId: Int = View.NO_ID) {
    /**
     * With attachToRoot false, the parent only supplies layout params and the new view is returned
     * detached; with true, LayoutInflater attaches it and returns the parent.
     */
    fun inflate(context: Context, parent: ViewGroup, attachToRoot: Boolean = false): View {
        return LayoutInflater.from(context)
                .inflate(layoutRes, parent, attachToRoot)
    }
}
