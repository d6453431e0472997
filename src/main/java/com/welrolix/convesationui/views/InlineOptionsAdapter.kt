/*
 * Extends OptionsAdapter to keep the layout the options were drawn into, so it can empty that
 * layout on clear and, when not persistent, after a click.
 */
package com.welrolix.convesationui.views

import android.view.View
import android.view.ViewGroup
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

internal class InlineOptionsAdapter : OptionsAdapter() {
    private var containerView: ViewGroup? = null
    /**
     * Only the overload below changes this, and the plain setOptions override never resets it, so
     * a false value carries over to later calls.
     */
    private var isPersistent = true

    override fun setOptions(
        layout: ViewGroup,
        optionsList: List<QuickOption>?,
        optionLayoutRes: Int,
        optionTextResId: Int,
        optionsProperties: OptionsProperties
    ) {
        super.setOptions(layout, optionsList, optionLayoutRes, optionTextResId, optionsProperties)
        containerView = layout
    }

    fun setOptions(
        layout: ViewGroup,
        optionsList: List<QuickOption>?,
        isPersistent:Boolean = true,
        optionLayoutRes: Int,
        optionTextResId: Int,
        optionsProperties: OptionsProperties
    ) {
        // Set before delegating so the flag is in place before any option view can be clicked.
        this.isPersistent = isPersistent
        setOptions(layout, optionsList, optionLayoutRes, optionTextResId, optionsProperties)
    }

    override fun onOptionClicked(optionView: View, optionsProperties: OptionsProperties) {
        super.onOptionClicked(optionView, optionsProperties)
        if (!isPersistent) {
            containerView?.removeAllViews()
        }
    }

    override fun clear() {
        super.clear()
        containerView?.removeAllViews()
    }

    /**
     * Returns 0 before setOptions has stored a layout; otherwise it returns that layout's measured
     * height, which stays 0 until it has been measured.
     */
    override fun getHeight(): Int {
        return containerView?.measuredHeight ?: 0
    }
}
