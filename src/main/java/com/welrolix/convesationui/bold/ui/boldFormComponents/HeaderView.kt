/*
 * Shows a form heading in an inflated layout, adding "* " in front when isRequired is set, and
 * applies the configured main text style on attach. The binding is inflated only on the first
 * attach, so setText, setError and getBackground throw if called earlier. formConfiguration must
 * be set before attach and isRequired before setText, because each is read only at that moment.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.welrolix.convesationui.bold.ui.FormConfiguration
import com.welrolix.convesationui.databinding.FormHeaderCmpBinding

class HeaderView@JvmOverloads constructor(context: Context): LinearLayout(context) {

    var formConfiguration : FormConfiguration? = null

    var isRequired = false

    lateinit var binding : FormHeaderCmpBinding

    init {

        if (this.layoutParams == null) {

            this.layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (!::binding.isInitialized) {
            binding = FormHeaderCmpBinding.inflate(LayoutInflater.from(context), this )
        }

        binding.bcFormAdditionalHeading.apply {

            formConfiguration?.fieldMainTextStyle?.apply {

                color?.let { setTextColor(it) }

                font?.let { typeface = it }

                size?.let { textSize = it.toFloat() }
            }

        }.invalidate()

    }

    fun setText(titleText: Editable) {

        setText(titleText.toString())
    }

    fun setText(titleText: String) {

        binding.bcFormAdditionalHeading.setText( if (isRequired) "* $titleText" else titleText)
    }

    fun setError(errorText: String) {
        binding.bcFormAdditionalHeading.error = errorText
    }
    /**
     * Returns the heading view's background instead of this layout's own, so the binding must
     * already be inflated.
     */
    override fun getBackground(): Drawable? = binding.bcFormAdditionalHeading.background

}
