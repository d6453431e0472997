/*
 * Base for helpers tied to a ScrollableView: subclasses handle scroll offsets and visibility, and
 * the default button click scrolls it to the end.
 */
package com.welrolix.convesationui.abstractViewsAndListeners

import android.view.View

abstract class AutoScrollAdapter(val scrollable: ScrollableView) {

    protected var clickableView: View? = null

    //region Members
    protected var delta = 3
    //endregion

    abstract fun onScrolled(scrollableView: View, x: Int, y: Int)

    abstract fun setVisibility(state: Int)



    open fun onButtonClicked() {
        scrollable.scrollToEnd()
    }


}
