/*
 * Shows a chat element's quick options in an optional options view, both when the holder is built
 * and on each update. Data that is not an OptionsChatElement sends null to setItems. The view,
 * clearing and adapter setting all go to that same options view, and each call does nothing when
 * it is null.
 */
package com.welrolix.convesationui.views.chatelement

import android.view.View

import com.welrolix.convesationui.adapter.QuickOptionsAdapter
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.sdkcore.utils.ViewHolder

open class ElementOptionsViewHolder(private val optionsView: ChatElementOptionsAdapter? = null, dataElement: ContentChatElement? = null) : ViewHolder, ElementOptionsHandler{

    init {
        // Because this runs at construction, a holder built with an element shows its options
        // before any update call.
        updateOptions(dataElement as? OptionsChatElement)
    }

    override fun update(data: Any?) {
        updateFromData(data)
    }

    fun updateFromData(data: Any?) = updateOptions(data as? OptionsChatElement)

    private fun updateOptions(dataElement: OptionsChatElement?) {
        optionsView?.setItems(dataElement?.getQuickOptions())
    }

    override val view: View?
        get() = optionsView?.view

    override fun clear() {
        super.clear()
        optionsView?.clear()
    }

    override fun setOptionsAdapter(adapter: QuickOptionsAdapter) {
        optionsView?.setOptionsAdapter(adapter)
    }
}
