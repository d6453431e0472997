/*
 * Adds an optional setter for a carousel option listener; its default does nothing and returns
 * null.
 */
package com.welrolix.convesationui.views.carousel

import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.convesationui.views.chatelement.ChatElementComponentHolder

interface CarouselViewHolder : ChatElementComponentHolder {
    fun setCarouselItemOptionListener(listener: OptionActionListener?): Any? = null
}
