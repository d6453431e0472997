/*
 * Inflates one view per QuickOption into a ViewGroup, tags each view with its index, styles its
 * text and sends clicks to the listener. setOptions must run before clicks, because the click
 * handler uses the tag to look up the stored list.
 */
package com.welrolix.convesationui.views

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import com.welrolix.convesationui.views.carousel.setTextProperties
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.utils.children
import com.welrolix.sdkcore.utils.findOptionalIncSelf
import com.welrolix.sdkcore.utils.inflate

open class OptionsAdapter {
    protected var options: List<QuickOption> = emptyList()
    protected var optionLayout: Int = -1

    @CallSuper
    open fun setOptions(
        layout: ViewGroup,
        optionsList: List<QuickOption>?,
        optionLayoutRes: Int,
        optionTextResId: Int,
        optionsProperties: OptionsProperties
    ) {
        optionLayout = optionLayoutRes
        layout.removeAllViews()
        // Copies the list, so the tag indices stay in step with it; null becomes empty.
        options = optionsList?.toMutableList() ?: emptyList()

        options.toList().forEachIndexed { ind, option ->
            addOptionView(layout, optionLayout, ind, option.text, optionTextResId, optionsProperties)
        }

        layout.apply {
            // Stops touches from being split across children, so two options can't be pressed at
            // once.
            setMotionEventSplittingEnabled(false)
            forceLayout()
            requestLayout()
        }
    }

    @CallSuper
    open fun clear() {
        options = emptyList()
    }

    fun isEmpty() = options.isEmpty()

    protected open fun addOptionView(
        layout: ViewGroup,
        optionLayout: Int,
        index: Int,
        text: String,
        textResId: Int,
        optionsProperties: OptionsProperties
    ) {

        // The last child of the inflated result is taken as the new option view.
        val optionView = layout.inflate(optionLayout, layout, true)?.children()?.lastOrNull()
        optionView?.tag = index

        // Skips styling and click handling if the option view or its text view is missing.
        val tvText = optionView?.findOptionalIncSelf<TextView>(textResId) ?: return

        tvText.setTextProperties(
            optionsProperties.optionsHorizontalAlignment,
            optionsProperties.optionsVerticalAlignment,
            optionsProperties.optionsTextSize,
            optionsProperties.optionsTextColor,
            optionsProperties.optionsFont
        )
        optionsProperties.optionsLineCount?.let { tvText.setLines(it) }
        // Non-empty text is set and gets its own copy of the background drawable; empty text gets
        // padding but no click listener.
        if (text.isEmpty().apply {
                if (!this) {
                    tvText.text = text
                    optionsProperties.optionsBackground?.let { tvText.background = it.constantState?.newDrawable() ?: it }
                }
            }) applyPadding(optionsProperties, tvText) else {
            applyPadding(optionsProperties, tvText)
            optionsProperties.optionsListener?.also {
                tvText.setOnClickListener { _ -> onOptionClicked(optionView, optionsProperties) }}
        }
    }

    private fun applyPadding(properties: OptionsProperties, view: TextView) {
        // Applies padding only when exactly four values are given, in left, top, right, bottom
        // order.
        properties.optionsPadding?.takeIf { it.size == 4 }?.apply {
            view.setPadding(get(0), get(1), get(2), get(3))
        }
    }

    protected open fun onOptionClicked(optionView: View, optionsProperties: OptionsProperties) {
        // A missing or non-Int tag gives -1, so the click is ignored.
        val optionInd = optionView.tag as? Int ?: -1
        if (optionInd != -1) {
            optionsProperties.optionsListener!!.onSelected(options[optionInd], optionInd) }
    }

    open fun getHeight() = 0
}
