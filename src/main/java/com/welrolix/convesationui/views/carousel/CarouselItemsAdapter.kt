/*
 * Joins the option container for MultiAnswerItem with the carousel styling hooks. Loading items
 * and setting item listeners are no-ops unless an implementer overrides them.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context

import com.welrolix.convesationui.views.OptionsContainer
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem

interface CarouselItemsAdapter: OptionsContainer<MultiAnswerItem>, CarouselItemsUIAdapter {

    /**
     * The styling side reads the container's viewContext, so both sides share one Context.
     */
    override val uiContext: Context? get() = viewContext

    fun setData(dataItems: List<MultiAnswerItem>?, articleId: Long = 0) {}

    fun setItemActionListener(listener: ItemListener?) {}
}
