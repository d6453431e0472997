/*
 * Renders a rating form field as a horizontal row, with a title and a rating control inflated by
 * the base class on first attach. On each attach, applyConfiguration styles the title and rating
 * control. validate, onError and getData all read the binding, so they need the view attached
 * first. Gaining focus hides the soft keyboard and a touch requests focus, so tapping the row
 * dismisses the keyboard.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.welrolix.convesationui.R
import com.welrolix.convesationui.bold.ui.FormConfiguration
import com.welrolix.convesationui.databinding.FormRatingCmpBinding
import com.welrolix.sdkcore.utils.hideKeyboard

class RatingView(context: Context, formField: FormField, formConfiguration: FormConfiguration?) : BaseFormComponent<FormRatingCmpBinding>(context, formField, formConfiguration) {

    private val myFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) context.hideKeyboard(this)
    }

    init {

        if (this.layoutParams == null) {

            this.layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        id = R.id.rating_field

        orientation = HORIZONTAL
        isFocusable = true
        isFocusableInTouchMode = true

        gravity = Gravity.CENTER_VERTICAL

        // Returning false lets the touch go on to normal handling after focus is requested.
        setOnTouchListener{ _, _ -> requestFocus(); false }
    }

    override fun getViewBinding(): FormRatingCmpBinding {

        return FormRatingCmpBinding.inflate(LayoutInflater.from(context), this)
    }

    /**
     * Passes when the field is optional or any nonzero rating is set, and clears the title error;
     * a required field at 0 stars shows requiredText instead.
     */
    override fun validate(): Boolean = if (!formField.isRequired || binding.bcFormRating.rating != 0f) { binding.bcFormRatingTitle.error = null; true } else {
        onError("requiredField")
        false
    }

    /**
     * errorType is ignored, so every error shows requiredText on the title.
     */
    override fun onError(errorType: String) {
        binding.bcFormRatingTitle.error = requiredText
    }

    override fun getData(): String? {

        // toInt truncates, so 3.5 stars gives "3"; an optional field at 0 returns null, while a
        // required one returns "0".
        val rating = binding.bcFormRating.rating.toInt()

        return if (formField.isRequired || rating > 0) rating.toString() else null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        applyConfiguration()

        super.setOnFocusChangeListener(myFocusChangeListener)
        setOnTouchListener{ _, _ -> requestFocus(); false }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Clearing the listener on detach drops its reference to this view; onAttachedToWindow
        // sets it again.
        super.setOnFocusChangeListener(null)

        // The touch listener is installed again on the next attach.
        setOnTouchListener(null)
    }

    // The title is only set up while it has no text yet
    private fun applyConfiguration() {
        binding.bcFormRatingTitle.apply {

            if (text.isEmpty()) {

                formField.label?.also { if (it.isNotEmpty()) setText(it) }

                gravity = Gravity.CENTER_VERTICAL
            }
        }

        binding.bcFormRating.apply {

            // The rating control wraps its width, fills the row height and sits at the end of the
            // row.
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {

                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
        }

        formConfiguration?.apply {

            // The configured ratingFieldBackground replaces this row's background on every attach.
            this@RatingView.background = ratingFieldBackground

            binding.apply {
                fieldMainTextStyle.apply {
                    size?.apply {
                        bcFormRatingTitle.textSize = this.toFloat()
                    }
                    color?.apply {
                        bcFormRatingTitle.setTextColor(this)
                    }
                    font?.apply {
                        bcFormRatingTitle.setTypeface(this)
                    }
                }
            }

        }
    }

}
