/*
 * Contract for objects holding a View: update takes new data, clear is optional, and viewContext
 * defaults to the view's context.
 */
package com.welrolix.sdkcore.utils

import android.content.Context
import android.view.View

interface ViewHolder {

    val view: View?

    val viewContext:Context?
        get() = view?.context

    fun update(data: Any?): Any?

    fun clear(){}
}
