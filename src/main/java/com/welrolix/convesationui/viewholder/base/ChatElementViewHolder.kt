/*
 * Base for chat view holders. It holds the controller that subclasses read styles and providers
 * from, and it requires a non-null item view.
 */
package com.welrolix.convesationui.viewholder.base

import android.text.SpannableString
import android.view.View
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.getStringResource

abstract class ChatElementViewHolder(itemView: View?,
                                     protected val controller: UIElementController)
    : ChatComponentViewHolder(itemView!!) {

    abstract fun bind(element: ChatElement, position:Int, lastUnremovablePosition: Int)

    /**
     * Recomputed on each read: the controller's custom_no_answer_text, with the your_query string
     * as the default, or error_response when that result is null or empty.
     */
    protected val invalidResponseReplacement: SpannableString
            get() = itemView.context.let {
                var replacement = controller.provide("custom_no_answer_text", it.getString(R.string.your_query))
                if (replacement == null || replacement.length <= 0) replacement = it.getString(R.string.error_response)
                SpannableString(replacement)
            }
}
