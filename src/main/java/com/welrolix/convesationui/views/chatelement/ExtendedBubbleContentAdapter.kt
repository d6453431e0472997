/*
 * Sets out what ExtendedBubbleContentHolder needs from its content view: a read-more action it can
 * switch on or off, a container for inline options, and a way to refresh read-more styling from a
 * provider and a model.
 */
package com.welrolix.convesationui.views.chatelement

import android.view.ViewGroup

import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.structure.providers.ReadmoreUIProvider
import com.welrolix.convesationui.views.adapters.ExtendedBubbleContentUIAdapter

interface ExtendedBubbleContentAdapter : BubbleContentAdapter, ExtendedBubbleContentUIAdapter {

    fun enableReadmore(visible: Boolean, onPressed: (() -> Unit)? = null)

    fun getOptionsContainer() : ViewGroup?

    fun updateReadmore(uiConfigurations: ReadmoreUIProvider? = null, model: IncomingElementModel? = null)
}
