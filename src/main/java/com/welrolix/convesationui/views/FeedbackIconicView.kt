/*
 * Shows the two feedback options as icons and hides the label. setOptions resets the row through
 * clear(). For each known type, it then sets an icon background, the option's drawable, click
 * handling and an accessibility description.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.feedback.FeedbackOption
import com.welrolix.sdkcore.utils.px

class FeedbackIconicView : FeedbackBaseView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr){
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        binding.fbLabel.visibility = View.INVISIBLE
        (binding.fbYes.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 10.px, 0)
    }

    /**
     * Labels are not shown in the icon layout.
     */
    override fun setLabel(label: String) {}

    override fun setOptions(feedbackOption: List<Pair<String, FeedbackOption>>) {
        clear()

        feedbackOption.forEach {
            val (type, option) = it
            val view = getOptionView(type) ?: return@forEach
            view.setBackgroundResource(if(type == "positive") R.drawable.fb_pos_icon_back_selector else R.drawable.fb_neg_icon_back_selector)

            // The tag and click listener are attached only when the option has a drawable.
            option.drawable?.let { drawable ->
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                view.tag = option
                view.setOnClickListener(clickListener)
            }

            // Falls back to a built-in description when the text is null or empty.
            view.contentDescription = option.text?.takeIf { text -> text.isNotEmpty() }
                ?: if(type == "positive")
                    view.context.getString(R.string.feedback_yes_cd)
                else
                    view.context.getString(R.string.feedback_no_cd)
        }
    }
}
