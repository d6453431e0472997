/*
 * Shows an element's quick options through an options view that takes a QuickOptionsAdapter. The
 * adapter is made on the first bind that has options and is reused after that. Assigning it
 * through the setter also attaches it to the view.
 */
package com.welrolix.convesationui.viewholder

import com.welrolix.convesationui.adapter.QuickOptionsAdapter
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.QuickOptionsElement
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.chatelement.ChatElementOptionsAdapter
import com.welrolix.sdkcore.utils.EventListener

open class QuickOptionsViewHolder(var optionsView: ChatElementOptionsAdapter?,
                                  controller: UIElementController)
    : ChatElementViewHolder(optionsView?.view, controller) {

    var optionsAdapter: QuickOptionsAdapter? = null
        set(value) {
            field = value
            value?.also { optionsView?.setOptionsAdapter(value) }
        }

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {

        (element as? QuickOptionsElement)?.also inits@{
            // Null or empty options clear any existing adapter and skip making one, so no adapter
            // exists until options arrive.
            if (it.options.isNullOrEmpty()) {
                optionsAdapter?.clear()
                return@inits
            }
            if (optionsAdapter == null) {
                // The controller must also implement EventListener, because it is cast to one
                // here.
                optionsAdapter = QuickOptionsAdapter(it.options, it.statementResponse,
                        controller.elementUIProvider.incomingUIProvider.quickOptionsUIProvider,
                        controller as EventListener)
            } else
                optionsAdapter?.setItems(it.options, it.statementResponse)

        }
    }

    override fun clear() {
        optionsView?.clear()
        optionsAdapter?.clear()
    }
}
