/*
 * Callback receiving the SelectionSpec when an option is selected.
 */
package com.welrolix.convesationui.bold.ui

interface SelectionListener {
    fun onSelectedOption(selectionSpec: SelectionSpec)
}
