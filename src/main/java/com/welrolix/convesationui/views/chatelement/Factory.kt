/*
 * Maps a chat element view id to a newly created view wrapped in its holder. Unknown ids return
 * null. When no layout params are passed, each kind falls back to its default from
 * ViewsLayoutParams. It sets the id on the view so that default constraints can resolve, such as
 * the options view anchoring below the extended bubble.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.carousel.CarouselItemsHolder
import com.welrolix.convesationui.views.carousel.CarouselItemsView
import com.welrolix.sdkcore.utils.ViewHolder

object Factory  {

    fun createComponent(id: Int, context: Context, layoutParams: ConstraintLayout.LayoutParams?): ViewHolder? {

        return if (id == R.id.chat_element_extended_bubble_view) {

            // The extended bubble is built without the bottom status bar, while the plain bubble
            // below keeps the default true.
            ExtendedBubbleContentView(context, false).apply {

                setLayoutParams(layoutParams ?: ViewsLayoutParams.bubbleDefaultLayoutParams)
                // The id must match, because optionsDefaultLayoutParams constrains to this id.
                setId(id)

            }.run {
                ExtendedBubbleContentHolder(this)
            }

        }else if(id == R.id.chat_element_bubble_view) {

            BubbleContentView(context).apply {
                setLayoutParams(layoutParams ?: ViewsLayoutParams.bubbleDefaultLayoutParams)
                setId(id)
            }.run {
                BubbleContentHolder(this)
            }

        } else if (id == R.id.carousel_items_view) {

            CarouselItemsView(context).apply {
                setLayoutParams(layoutParams ?: ViewsLayoutParams.itemsDefaultLayoutParams)
                setId(id)
            }.run {
                CarouselItemsHolder(this)
            }

        } else if (id == R.id.chat_element_options_view) {
            ChatElementOptionsView(context).apply {
                setLayoutParams(layoutParams ?: ViewsLayoutParams.optionsDefaultLayoutParams)
                setId(id)
            }.run {
                ElementOptionsViewHolder(this)
            }

        } else null
    }

}
