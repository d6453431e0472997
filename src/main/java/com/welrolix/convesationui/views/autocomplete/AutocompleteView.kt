/*
 * Wraps a custom autocomplete text field in a frame with a background image whose drawable follows
 * the dropdown state. When the dropdown is closed it shows one drawable, and when it is open it
 * shows one of two, depending on whether the dropdown opens upward. setAutocomplete installs a
 * provider and a dropdown listener that switches the background and forwards selections to the
 * public listener. Setting uiConfig passes it to the field and reapplies padding, margins and the
 * closed background.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.text.Spannable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.AutocompleteViewBinding
import com.welrolix.convesationui.structure.providers.AutocompleteProvider
import com.welrolix.sdkcore.utils.findOptionalIncSelf

open class AutocompleteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    protected var binding = AutocompleteViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * The back image is found by its layout id and then given a freshly generated id, which the
     * init block uses as the dropdown anchor; when the image is absent, anchoring falls back to
     * the layout id.
     */
    private var imageBack = findOptionalIncSelf<ImageView>(com.welrolix.convesationui.R.id.back_image)?.apply { id = ViewCompat.generateViewId() }

    open var uiConfig = AutocompleteViewUIConfig(context)
        set(value) {
            field = value
            binding.bAutocomplete.uiConfig = uiConfig
            updateUI()
        }

    open var listener: AutocompleteListener? = null
        set(value) {
            field = value
            binding.bAutocomplete.errorListener = listener
        }

    var text: CharSequence
        get() = binding.bAutocomplete.text
        set(value) = applyText(value)

    val isPopupShowing
        get() = binding.bAutocomplete.isPopupShowing

    var autocompleteEnabled: Boolean
        get() = binding.bAutocomplete.autocompleteEnabled
        set(value) {
            binding.bAutocomplete.autocompleteEnabled = value
        }

    // moves the cursor to the end of the current text
    val runnable = Runnable {
        binding.bAutocomplete.apply { setSelection(text.length) }
    }

    init {
        if (layoutParams == null)
            // Defaults to full width and wrapped height when no params were set; updateUI later
            // treats these params as margin params.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        binding.bAutocomplete.setDropDownAnchor(imageBack?.id ?: com.welrolix.convesationui.R.id.back_image)
    }

    private fun applyText(value: CharSequence) {
        binding.bAutocomplete.apply {
            // Cancels any pending cursor move so that repeated assignments leave only one queued,
            // then moves the cursor to the end 10 ms after the text is set.
            removeCallbacks(runnable)
            setText(value)
            postDelayed(runnable, 10L)
        }
    }

    internal fun getFocused() {
        binding.bAutocomplete.requestFocus()
    }

    internal fun dismissDropdown() {
        binding.bAutocomplete.dismissDropDown()
    }

    override fun onDetachedFromWindow() {
        // Resets the background to its closed state so that a reattached view does not keep an
        // open-dropdown drawable.
        updateCloseBack()
        super.onDetachedFromWindow()
    }

    fun setTextOnly(text: CharSequence) {
        binding.bAutocomplete.setTextOnly(text)
    }

    fun removeAutocomplete() {
        binding.bAutocomplete.clear()
    }

    internal fun setAutocomplete(autocompleteProvider: AutocompleteProvider?) {

        binding.bAutocomplete.aProvider = autocompleteProvider
        // A null provider also removes the dropdown listener, which stops background switching and
        // selection forwarding.
        binding.bAutocomplete.listener = if (autocompleteProvider != null) {

            object : CustomedAutocompleteTextView.DropdownListener {

                override fun onOpen(upperDropdown: Boolean?) {
                    Log.v("autocomplete", "got onOpen event upperDropdown = $upperDropdown")
                    updateOpenBack(upperDropdown)
                }

                override fun onDismiss() {
                    Log.v("autocomplete", "got dropdown dismiss event")
                    updateCloseBack()
                }

                override fun onSelection(selected: Spannable) {
                    Log.v("autocomplete", "got selection event $selected")
                    listener?.onSelection(selected)
                }
            }
        } else null
    }

    private fun updateOpenBack(upperDropdown: Boolean?) {
        // Only an explicit true selects belowPopupBackground; false and null both select
        // abovePopupBackground.
        imageBack?.setImageDrawable(
            if (upperDropdown == true)
                uiConfig.belowPopupBackground
            else
                uiConfig.abovePopupBackground
        )
    }

    private fun updateCloseBack() {
        imageBack?.setImageDrawable(uiConfig.noPopupBackground)
    }

    open fun clear() {
        binding.bAutocomplete.clear()
    }

    protected open fun updateUI() {

        updateCloseBack()

        (uiConfig.padding.takeIf { it.size == 4 })?.let {
            binding.inputViews.setPadding(it[0], it[1], it[2], it[3])
        }

        (uiConfig.margin.takeIf { it.size == 4 })?.let {
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(it[0], it[1], it[2], it[3])
        }

        binding.bAutocomplete.uiConfig = uiConfig
    }
}
