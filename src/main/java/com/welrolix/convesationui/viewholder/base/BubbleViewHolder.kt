/*
 * Base for view holders that render a chat element's text into an optional content adapter.
 * Default styles from the controller are applied at construction and again on every bind, so a
 * recycled view does not keep styles from an earlier element. Subclasses then call setBubbleText.
 */
package com.welrolix.convesationui.viewholder.base

import android.view.View
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.utils.getStringResource

abstract class BubbleViewHolder(itemView: View?, controller: UIElementController,
                                val bubbleText: ElementContentAdapter? = null)
    : ChatElementViewHolder(itemView, controller) {

    init {
        setDefaultStyles(controller.textStyleConfig, controller.timestampStyle)
    }

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        setDefaultStyles(controller.textStyleConfig, controller.timestampStyle)
    }

    protected open fun setDefaultStyles(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        bubbleText?.setDefaultStyle(styleConfig, timestampStyle)
    }

    protected open fun setTextStyles(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        bubbleText?.setStyle(styleConfig, timestampStyle)
    }

    /**
     * Does nothing when there is no adapter. Otherwise it sets the text, the time and the status,
     * in that order, and the status is passed through unchanged.
     */
    protected open fun setBubbleText(text: CharSequence, chatElement: ContentChatElement) {
        bubbleText?.also {
            var cont: CharSequence? = text
            // status -2: the element could not be recovered from history
            if (chatElement.status() == -2)
                cont = itemView.context.getString(R.string.history_element_recovery_error)

            it.text = cont

            // A timestamp of -1 leaves the adapter's time as it was.
            if (chatElement.timestamp != -1L)
                it.time = chatElement.timestamp

            it.setStatus(chatElement.status())
        }
    }
}
