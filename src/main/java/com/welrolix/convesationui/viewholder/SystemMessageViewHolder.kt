/*
 * Renders system messages as bubble text. By default the text view is found by the id that the
 * system UI provider's override factory names. Content is trimmed and parsed as HTML with tag
 * handling. When parsing gives null, it falls back to the no-answer replacement.
 */
package com.welrolix.convesationui.viewholder

import android.view.View
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.viewholder.base.BubbleViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.TextTagHandler

class SystemMessageViewHolder @JvmOverloads constructor(itemView: View, controller: UIElementController, bubbleText: ElementContentAdapter? =
    itemView.findViewById<View>(controller.elementUIProvider.systemUIProvider.overrideFactory.info().innerActiveViewId) as? ElementContentAdapter
) : BubbleViewHolder(itemView, controller, bubbleText) {

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        super.bind(element, position, lastUnremovablePosition)

        // This cast requires every element bound here to be a ContentChatElement.
        setBubbleText(prepareContent(element), element as ContentChatElement)
    }

    private fun prepareContent(element: ChatElement): CharSequence {
        return TextTagHandler.getSpannedHtml(element.content.trim()) ?: invalidResponseReplacement
    }
}
