/*
 * Binds options or content chat elements into a component holder that wraps the item view. The
 * controller is handed to the holder once, at construction. Each bind first applies the base
 * bubble styles and then pushes the element to the holder. Clear resets both the base holder and
 * the component holder.
 */
package com.welrolix.convesationui.viewholder

import android.util.Log
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.viewholder.base.BubbleViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.chatelement.ChatElementComponentHolder

open class ChatBubbleComponentViewHolder(private val bubbleComponentHolder: ChatElementComponentHolder,
                                         uiElementController: UIElementController)
    : BubbleViewHolder(bubbleComponentHolder.view, uiElementController) {

    init {
        bubbleComponentHolder.setElementController(uiElementController)
    }

    /**
     * The options element is changed in place before it is shown, so the change stays on the model
     * and not only on the view. For example, position 3 with a last unremovable position of 5
     * loses its quick options. Elements that are neither options nor content get only the default
     * styles.
     */
    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        super.bind(element, position, lastUnremovablePosition)

        if (element is OptionsChatElement) {
            // not the last element: quick options are dropped and an enabled feedback with no type stops pending
            if (position != lastUnremovablePosition) {
                element.clearQuickOptions()
                element.feedbackMeta?.let {
                    if (it.isEnabled && it.feedbackType == null) {
                        Log.d("feedback", "carousel viewHolder: not last element feedback element changed to null")
                        it.pendingFeedback = false
                    }
                }
            }

            bubbleComponentHolder.update(element)
        } else if (element is ContentChatElement) {
            bubbleComponentHolder.update(element)
        }
    }

    override fun clear() {
        super.clear()
        bubbleComponentHolder.clear()
    }
}
