/*
 * Reads the PopupWindow behind an AutoCompleteTextView through reflection. getField searches a
 * class and then its superclasses for a declared field. getProperty reads that field with access
 * forced. internalPopup uses it to reach the view's ListPopupWindow, then the PopupWindow held
 * inside it.
 */
package com.welrolix.convesationui.views.autocomplete

import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.PopupWindow

import java.lang.reflect.Field

private fun getField(name: String, clazz: Class<*>): Field? {
    return try {
        clazz.getDeclaredField(name)
    } catch (e: NoSuchFieldException) {
        // The recursion ends with null once the superclass chain runs out.
        clazz.superclass?.let { getField(name, it) }
    }
}

private fun<T> AutoCompleteTextView.getProperty(property: String): T? {
    return getField(property, this::class.java)?.run {
        isAccessible = true
        get(this@getProperty as Any)?.run {
            this as? T
        }
    }
}

// Reaches, via reflection, the private ListPopupWindow of the view and the PopupWindow it wraps.
internal fun AutoCompleteTextView.internalPopup(): PopupWindow? {

    return  try {

        getProperty<ListPopupWindow>("mPopup")?.run {
            // This lookup checks only the exact runtime class, not its superclasses. A missing
            // field throws and ends in the null below.
            val field = this::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            field.get(this)?.run {
                this as? PopupWindow
            }
        }

    } catch (ex: Exception) {
        // Any reflection failure yields null instead of propagating.
        null
    }
}
