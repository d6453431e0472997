/*
 * Binds a carousel chat element to a carousel items view and sends the user's taps to the element
 * controller as events. update lets the controller's carousel UI provider customize the view,
 * loads the items with the article id, and wires the option and image listeners. clear empties the
 * view and asks the same provider to revert its changes. Every controller call is null-safe, so
 * with no controller set there is no customization and no event is sent.
 */
package com.welrolix.convesationui.views.carousel

import android.view.View

import com.garrilio.core.IncomingElementEvent
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.CarouselElementModel
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

internal open class CarouselItemsHolder(private val itemsView: CarouselItemsAdapter? = null): ElementControlledViewHolder {

    override var elementController: UIElementController? = null

    override fun update(data: Any?): CarouselItemsHolder {

        // Any other data leaves the view as it is, and the holder is still returned.
        if (data is CarouselChatElement) {

            itemsView?.apply {
                // Customization runs before setData. If the element is not a CarouselElementModel,
                // the cast gives null.
                elementController?.elementUIProvider?.incomingUIProvider?.carouselUIProvider?.customize?.invoke(this, data as? CarouselElementModel)
                setData(data.items, data.articleId)

                setOptionActionListener(object : OptionActionListener {
                    override fun onSelected(option: QuickOption, position: Int) {
                        // An option choice becomes a "user_action" event of kind
                        // "option_selection", carrying the element's statement and the option.
                        // position is not used.
                        elementController?.handleEvent("user_action", IncomingElementEvent(data.chatStatement, "option_selection", option))
                    }
                })

                setItemActionListener(object : ItemListener {
                    override fun onImageClicked(url: String) {
                        // An image click sends the image URL as a "link_clicked" user action.
                        elementController?.handleEvent("user_action", IncomingElementEvent(data.chatStatement, "link_clicked", url))
                    }

                })
                this.view.invalidate()
            }
        }
        return this
    }

    override val view: View? get() = itemsView?.view

    override fun clear(){
        itemsView?.clear()
        itemsView?.also { carouselView ->
            elementController?.elementUIProvider?.incomingUIProvider?.carouselUIProvider?.revertChanges(carouselView)
        }
    }

    /**
     * view is the wrapped adapter's view, so this cast works only if that view itself implements
     * CarouselItemsAdapter. Otherwise nothing is set.
     */
    fun setItemsOptionActionListener(listener: OptionActionListener?) {
        (view as? CarouselItemsAdapter)?.setOptionActionListener(listener)
    }
}
