/*
 * Exposes the implementer as a View by casting itself, so a class that is not a View fails on
 * access.
 */
package com.welrolix.convesationui.structure

import android.content.Context
import android.view.View

interface ViewContainer {

    val view : View get() = (this as View)
    val viewContext: Context get() = view.context

    fun clear(){

    }
}
