/*
 * Fills a carousel item's options row through the shared OptionsAdapter with a fixed text view id,
 * then hides a leading placeholder option and gives the row its own copy of a solid-colour
 * background.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.OptionsAdapter
import com.welrolix.convesationui.views.OptionsProperties
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

class CarouselItemOptionsAdapter : OptionsAdapter() {

    companion object {
        const val Dummy = "DUMMY"
    }

    fun setOptions(layout: LinearLayout, innerOptions: List<QuickOption>? , optionLayoutRes: Int, itemProperties: OptionsProperties) {
        super.setOptions(layout, innerOptions, optionLayoutRes, R.id.c_item_inner_options_text, itemProperties)

        // the placeholder option keeps its space but is not shown
        (if (layout.childCount > 0 && innerOptions?.get(0)?.type == Dummy) layout else null)?.also {
            it.getChildAt(0).visibility = View.INVISIBLE
        }

        (itemProperties.optionsBackground as? ColorDrawable)?.let {
            // newDrawable gives the row its own drawable rather than sharing the instance;
            // backgrounds that are not ColorDrawable are ignored.
            it.constantState?.let { state -> layout.background = state.newDrawable() }
        }
    }
}
