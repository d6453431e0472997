/*
 * Optional hook for components taking a quick options adapter; default ignores it.
 */
package com.welrolix.convesationui.views.chatelement

import com.welrolix.convesationui.adapter.QuickOptionsAdapter

interface ElementOptionsHandler {

    fun setOptionsAdapter(adapter: QuickOptionsAdapter) {}
}
