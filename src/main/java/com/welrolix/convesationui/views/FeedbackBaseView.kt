/*
 * Shows a horizontal row with a positive and a negative feedback option, taken from an inflated
 * layout binding. Subclasses fill the row through setOptions and use getOptionView to map
 * "positive" and "negative" to the two option views. A tap goes through the shared clickListener,
 * which reads the FeedbackOption stored in the tapped view's tag and hands it to the weakly held
 * listener. setFeedback records a choice: it marks that option, disables the row and hides the
 * other option. clear re-enables the row and shows both options again.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.welrolix.convesationui.databinding.InstantFeedbackLayoutBinding
import com.welrolix.convesationui.structure.feedback.FeedbackListener
import com.welrolix.convesationui.structure.feedback.FeedbackOption
import com.welrolix.convesationui.structure.feedback.FeedbackUIAdapter
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.weakRef

import java.lang.ref.WeakReference

abstract class FeedbackBaseView : LinearLayout, FeedbackUIAdapter {
    /**
     * Held weakly so this view does not keep the listener alive; clear() empties the reference, so
     * setListener is needed again after it.
     */
    var listener: WeakReference<FeedbackListener>? = null
    var binding: InstantFeedbackLayoutBinding

    /**
     * Right margin, in pixels, that clear() puts after the positive option so the two options have
     * a gap.
     */
    var optionsSpace = 0

    @JvmOverloads
    constructor(context: Context,attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr){
        binding = InstantFeedbackLayoutBinding.inflate(LayoutInflater.from(context), this)
        // init layout
        optionsSpace = 5.px
        // Defaults are only filled in when no params exist yet, and the cast below needs them to
        // be LinearLayout params.
        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        orientation = HORIZONTAL
        (layoutParams as LayoutParams).gravity = Gravity.END
        weightSum = 1.0f
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
    }

    /**
     * Margins are set on attach because the params held by then may differ from those created in
     * the constructor; the safe cast skips params without margins.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (layoutParams as? MarginLayoutParams)?.setMargins(0,5.px, 20.px, 0)
    }

    val clickListener = View.OnClickListener{
        // The row is disabled by setFeedback, so once a choice is recorded further taps send
        // nothing.
        if(!isEnabled) return@OnClickListener
        if(it != null){
            (it.tag as? FeedbackOption)?.let { feedback ->
                listener?.get()?.onFeedback(feedback)
            }
        }
    }

    /**
     * Style config is ignored by this row.
     */
    override fun setStyleConfig(styleConfig: StyleConfig) = Unit

    /**
     * For "positive", fbYes stays visible with its right margin dropped since it stands alone, and
     * fbNo is hidden; any other string selects nothing but still disables the row.
     */
    override fun setFeedback(feedback: String) {
        onSelected(feedback)
        isEnabled = false

        if(feedback == "positive"){
            binding.fbYes.visibility = View.VISIBLE
            (binding.fbYes.layoutParams as MarginLayoutParams).setMargins(0, 0,0, 0)
            binding.fbNo.visibility = View.GONE

        } else if(feedback == "negative"){
            binding.fbNo.visibility = View.VISIBLE
            binding.fbYes.visibility = View.GONE
        }
    }

    /**
     * Subclasses override this to add styling for the chosen option.
     */
    open fun onSelected(type: String) {
        binding.fbYes.isSelected = type == "positive"
        binding.fbNo.isSelected = type == "negative"
    }

    override fun setListener(listener: FeedbackListener) {
        this.listener = listener.weakRef()
    }

    override fun setLabel(label: String) {}

    /**
     * Undoes setFeedback and restores the optionsSpace gap after the positive option.
     */
    override fun clear() {
        isEnabled = true
        listener?.clear()
        binding.fbYes.visibility = View.VISIBLE
        (binding.fbYes.layoutParams as MarginLayoutParams).setMargins(0, 0,optionsSpace, 0)
        binding.fbNo.visibility = View.VISIBLE

        binding.fbYes.isSelected = false
        binding.fbNo.isSelected = false
    }

    /**
     * Unknown types give null, so callers skip them.
     */
    protected fun getOptionView(type: String): TextView? = when(type) {
        "positive" -> binding.fbYes
        "negative" -> binding.fbNo
        else ->  null
    }
}
