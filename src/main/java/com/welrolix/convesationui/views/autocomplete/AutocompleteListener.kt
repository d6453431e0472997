/*
 * Error listener that can also be told which suggestion was chosen; selection handling does
 * nothing by default.
 */
package com.welrolix.convesationui.views.autocomplete

import android.text.Spannable

import com.welrolix.nanoengine.ErrorListener

interface AutocompleteListener: ErrorListener {

    fun onSelection(selected: Spannable) {}
}
