/*
 * Defines the bubble view contract: the UI context comes from the container's view context, and
 * text, time and status have no-op defaults, so an implementation overrides only what it shows.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.text.Spanned
import com.welrolix.convesationui.structure.ViewContainer
import com.welrolix.convesationui.views.adapters.BubbleContentUIAdapter

interface BubbleContentAdapter : ViewContainer, BubbleContentUIAdapter {

    override val uiContext: Context
        get() = viewContext

    fun setText(text: Spanned, onLinkPress: ((String) -> Unit)? = null) {}
    fun setTime(time: Long) {}
    fun setStatus(status: Int, statusText: String? = null) {}
}
