/*
 * Lets views ask an adapter which positions are headers and how to lay out and bind them.
 */
package com.welrolix.convesationui.views

import android.view.View

internal interface AdapterAccess {
    fun getHeaderLayoutId(headerPosition: Int): Int
    fun bindHeader(header: View, headerPosition: Int)
    fun isHeader(position: Int): Boolean
    fun getHeaderPositionForItem(position: Int, direction: Int = -1): Int
}
