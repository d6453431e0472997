/*
 * Shows a date header for a chat element by formatting its timestamp with the controller's
 * datestamp formatter into the header_text view.
 */
package com.welrolix.convesationui.viewholder

import android.view.View
import android.widget.TextView
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.findOptionalIncSelf

class DatestampHeaderViewHolder(itemView: View?, controller: UIElementController)
    : ChatElementViewHolder(itemView, controller) {

    /**
     * Reads back whatever text the header view holds now, or null when the layout has no
     * header_text view.
     */
    val text: CharSequence?
        get() {
            val dateView: TextView? = itemView.findOptionalIncSelf(R.id.header_text)

            return dateView?.text
        }

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        // When no header_text view exists, bind changes nothing.
        itemView.findOptionalIncSelf<TextView>(R.id.header_text)?.also { view ->
            view.text = element.timestamp.let {controller.datestampFormatFactory.formatDate(it) }
        }
    }
}
