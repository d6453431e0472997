/*
 * Lets callers register a RecyclerView item touch listener through this interface.
 */
package com.welrolix.convesationui.views

import androidx.recyclerview.widget.RecyclerView

interface RecyclerAccess {

    fun addOnItemTouchListener(touchListener: RecyclerView.OnItemTouchListener)
}
