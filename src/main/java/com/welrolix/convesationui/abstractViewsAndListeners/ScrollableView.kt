/*
 * Contract for views that can jump to their first or last content.
 */
package com.welrolix.convesationui.abstractViewsAndListeners

interface ScrollableView {
    fun scrollToEnd()
    fun scrollToStart()
}
