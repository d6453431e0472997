/*
 * Shows one form field as a text input with an optional heading and checks what was typed against
 * the field's type. On each attach, it fills the input from formField.value, sets the hint from
 * the field label, picks a keyboard for single-line fields and applies the optional style
 * configuration. getData returns the trimmed text. validate checks the required and format rules
 * and reports any failure as an error on the inner text field. Focus and next-focus settings on
 * the container are routed to that inner field.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldType
import com.welrolix.convesationui.R
import com.welrolix.convesationui.bold.ui.FormConfiguration
import com.welrolix.convesationui.databinding.FormTextCmpBinding
import com.welrolix.sdkcore.utils.getStringResource
import com.welrolix.sdkcore.utils.isEmail
import com.welrolix.sdkcore.utils.isPhone

class TextInputView(context: Context, formField: FormField, formConfiguration: FormConfiguration?)
    : BaseFormComponent<FormTextCmpBinding>(context, formField, formConfiguration) {

    init {
        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        id = R.id.text_input_field

        orientation = VERTICAL

        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun getViewBinding(): FormTextCmpBinding {
        val inflater = LayoutInflater.from(context)
        return FormTextCmpBinding.inflate(inflater, this)
    }


    private fun data() = binding.bcFormTextField.text.toString().trim() // Avoid unnecessary space.

    private val myFocusChangeListener = OnFocusChangeListener { _, focus ->
        if (focus) {
            // Focus given to the container is passed on to the inner text field, so keyboard
            // navigation lands on the editable view.
            binding.bcFormTextField.requestFocus()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        setOnFocusChangeListener(myFocusChangeListener)

        // Runs on every attach, so whenever formField.value is non-empty, the text is reset to it
        // each time the view is attached.
        initializeLayout()
    }

    private fun initializeLayout() {

        binding.bcFormTextLayout.apply {

            // Only a non-empty stored value is written into the input; otherwise the input keeps
            // its current text.
            formField.value?.takeIf { it.isNotEmpty() && editText != null }?.let {
                // setting default value, if exist.
                editText?.setText(it)
            }

            hint = getFieldLabel()
        }

        binding.bcFormTextField.apply {

            // Multi-line fields keep their default input type; only single-line fields get a
            // keyboard matched to the field type.
            if (!formField.isMultiLine) {
                setSingleLine(true)
                setKeyboardInputType()
            }

            background = ColorDrawable(Color.TRANSPARENT)
        }

        // A null or empty heading leaves the heading view with the visibility set by its layout.
        formField.additionalHeading?.also {
            if (it.isNotEmpty()) {
                binding.additionalHeading.text = it
                binding.additionalHeading.visibility = View.VISIBLE
            }
        }

        applyConfiguration()

    }

    override fun onError(errorType: String) {
        binding.bcFormTextField.apply {
            // The input takes focus before the error is set, so the user lands on the failing
            // field.
            requestFocus()
            if (errorType == "requiredField") {
                error = requiredText
            } else {
                error = fieldValidationError
            }
        }
    }

    private val fieldValidationError: String
        get() = formField.validationError ?: context.getStringResource(if (formField.type == FormFieldType.Phone) "R.string.api_phone_error" else "R.string.api_validation_error").toString()

    override fun getData(): String {
        return data()
    }

    override fun validate(): Boolean {
        val currentValue = data()

        // Blank input skips the format checks: a required field fails with the required text, and
        // an optional one passes.
        if (currentValue.isBlank()) {
            if (formField.isRequired) {
                onError("requiredField")
                return false
            }
            return true
        } else {
            // Only Email and Phone have format checks. For example, "abc" in an Email field fails
            // isEmail, and onError("generalError") then shows fieldValidationError.
            isValid = when (formField.type) {
                FormFieldType.Email -> currentValue.isEmail()
                FormFieldType.Phone -> currentValue.isPhone()
                else -> true
            }

            if (!isValid) {
                onError("generalError")
            }

            return isValid
        }
    }

    private fun setKeyboardInputType() {
        // Email gets the text class with the email-address variation, Phone gets the phone class,
        // and every other type gets plain text.
        binding.bcFormTextField.setInputType(
                when (formField.type) {
                    FormFieldType.Email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    FormFieldType.Phone -> InputType.TYPE_CLASS_PHONE
                    else -> InputType.TYPE_CLASS_TEXT
                }
        )
    }

    /**
     * Sets the IME action on the inner input, which owns the soft keyboard.
     */
    fun setImeOptions(options: Int) {
        binding.bcFormTextField.setImeOptions(options)
    }

    private fun applyConfiguration() {

        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        formConfiguration?.let { conf ->

            conf.fieldBackground?.let {
                // Replaces the background of the whole component; the inner input keeps the
                // transparent background set earlier.
                background = it
            }

            conf.fieldHintStyleRes?.let {
                binding.bcFormTextLayout.setHintTextAppearance(it)
            }

            // The main text size, color and font go to both the input and the additional heading,
            // so the two match.
            conf.fieldMainTextStyle.apply {
                size?.also {
                    binding.bcFormTextField.textSize = it.toFloat()
                    binding.additionalHeading.textSize = it.toFloat()

                }
                color?.let {
                    binding.bcFormTextField.setTextColor(it)
                    binding.additionalHeading.setTextColor(it)

                }
                font?.let {
                    binding.bcFormTextField.typeface = it
                    binding.additionalHeading.typeface = it
                }
            }
        }

    }

    override fun setNextFocusDownId(nextFocusDownId: Int) {
        super.setNextFocusDownId(nextFocusDownId)
        binding.bcFormTextField.nextFocusDownId = nextFocusDownId
    }

    override fun setNextFocusForwardId(nextFocusForwardId: Int) {
        super.setNextFocusForwardId(nextFocusForwardId)
        binding.bcFormTextField.nextFocusForwardId = nextFocusForwardId
    }

    override fun getNextFocusDownId(): Int {
        // Read from the inner input, so these getters return what the setters above wrote there.
        return binding.bcFormTextField.nextFocusDownId
    }

    override fun getNextFocusForwardId(): Int {
        return binding.bcFormTextField.nextFocusForwardId
    }

    override fun onDetachedFromWindow() {
        // Detaching drops the focus listener, and onAttachedToWindow installs it again.
        super.onDetachedFromWindow()
        // Remove all listeners
        super.setOnFocusChangeListener(null)
    }

}
