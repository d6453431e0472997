/*
 * Supplies default ConstraintLayout params for the chat element views created by Factory. Each
 * getter builds a new instance on every access, so a caller may mutate the result without
 * affecting later callers. The bubble fills the width at the top. Items sit between the plain
 * bubble and the options. Options wrap their content, centered below the extended bubble and
 * pinned to the parent bottom.
 */
package com.welrolix.convesationui.views.chatelement

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import com.welrolix.convesationui.R
import com.welrolix.sdkcore.utils.px

internal object ViewsLayoutParams {

    val bubbleDefaultLayoutParams : ConstraintLayout.LayoutParams
        get() {
            return ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also {
                it.topToTop = PARENT_ID
                it.startToStart = PARENT_ID
                it.leftToLeft = PARENT_ID
                it.rightToRight = PARENT_ID
                it.endToEnd = PARENT_ID
                // A bias of 0 keeps the view at the start side when its width does not fill the
                // parent.
                it.horizontalBias = 0f
            }
        }

    val itemsDefaultLayoutParams: ConstraintLayout.LayoutParams
        get() {
            return ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // Anchors to the plain bubble id, not the extended bubble id.
                topToBottom = R.id.chat_element_bubble_view
                bottomToTop = R.id.chat_element_options_view
                startToStart = PARENT_ID
                topMargin = 8.px
                // The bottom margin is 0 when the options view is GONE.
                goneBottomMargin = 0
            }
        }

    val optionsDefaultLayoutParams: ConstraintLayout.LayoutParams
        get() {
            return ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topToBottom = R.id.chat_element_extended_bubble_view
                startToStart = PARENT_ID
                endToEnd = PARENT_ID
                bottomToBottom = PARENT_ID
                topMargin = 3.px
                // Gone margins of 0 drop the spacing when an anchor view is GONE.
                goneTopMargin = 0
                goneBottomMargin = 0
            }
        }


}
