/*
 * Shows the feedback options as text buttons next to a visible label. When the view is inflated
 * from XML, the constructor reads typeface, text size and text color attributes and applies them
 * to the positive option through StyleConfig. setOptions fills both options with text, background,
 * color, description, tag and click listener. onSelected also turns the chosen option's text
 * white.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.feedback.FeedbackOption
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.dp

class FeedbackTextualView : FeedbackBaseView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr){
        binding.fbLabel.visibility = View.VISIBLE

        // Attributes are only read when the view is created with an AttributeSet, as when inflated
        // from XML.
        attrs?.also {
            applyAttributes(context, attrs)
        }
    }

    fun applyAttributes(context: Context, attrs: AttributeSet?) {
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.FeedbackBaseView, 0, 0)

        try {
            // The typeface name is loaded from assets under fonts/; a missing attribute leaves it
            // null.
            val typeface : Typeface? = ta.getString(R.styleable.FeedbackBaseView_android_typeface)?.let { key -> Typeface.createFromAsset(this@FeedbackTextualView.context.assets, "fonts/$key")}
            // -1 marks "not set" and is passed through unchanged; any other size is converted with
            // dp.
            val textSize = ta.getDimensionPixelSize(R.styleable.FeedbackBaseView_android_textSize, -1).let { if (it != -1) it.dp else -1 }
            // -666 is the value used when the attribute is missing.
            val textColor = ta.getInt(R.styleable.FeedbackBaseView_android_textColor, -666)

            // Only the positive option gets these attributes.
            binding.fbYes.setStyleConfig(StyleConfig(textSize, textColor, typeface))
        } catch (e: Exception) {
            // invalid attributes are ignored
        } finally {
            // Recycling in finally releases the TypedArray even when reading an attribute throws.
            ta.recycle()
        }
    }

    override fun setLabel(label: String) {
        binding.fbLabel.text = label
    }

    override fun setOptions(feedbackOption: List<Pair<String, FeedbackOption>>) {
        // clear() re-enables the row and resets selection before the options are filled again.
        clear()

        feedbackOption.forEach {
            val (type, option) = it
            val view = getOptionView(type) ?: return@forEach
            view.setBackgroundResource(if(type == "positive") R.drawable.fb_pos_text_back_selector else R.drawable.fb_neg_text_back_selector)
            // The color is reset on every call because onSelected may have turned the text white.
            view.setTextColor(ContextCompat.getColor(view.context, R.color.incoming_text))
            view.text = option.text
            // Falls back to a built-in description when the option text is null or empty.
            view.contentDescription = view.text?.takeIf { text -> text.isNotEmpty() }
                ?: if(type == "positive")
                    view.context.getString(R.string.feedback_yes_cd)
                else
                    view.context.getString(R.string.feedback_no_cd)
            // Unlike the icon row, the tag and click listener are set for every known option.
            view.tag = option
            view.setOnClickListener(clickListener)
        }
    }

    override fun onSelected(type: String){
        // super runs first so the selected state is set before the text color changes.
        super.onSelected(type)
        getOptionView(type)?.setTextColor(Color.WHITE)
    }
}
