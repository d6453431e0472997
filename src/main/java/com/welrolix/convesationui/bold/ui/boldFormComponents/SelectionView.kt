/*
 * Shows one form field as a labelled dropdown and keeps the field's stored value in step with what
 * the user picks. Each time the view is attached, it rebuilds the spinner from formField.options,
 * restores the stored or default choice and installs a selection listener. The spinner's position
 * 0 is a placeholder, so each position sits one above its option index. When the user picks a new
 * value, it is sent to selectionChangeListener; only the success callback writes formField.value,
 * and a reported error moves the spinner back. getData and validate read the current pick through
 * the same position mapping, and gaining focus opens the dropdown.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldOption
import com.welrolix.convesationui.R
import com.welrolix.convesationui.bold.ui.FormConfiguration
import com.welrolix.convesationui.bold.ui.SelectionListener
import com.welrolix.convesationui.bold.ui.SelectionSpec
import com.welrolix.convesationui.databinding.FormSelectCmpBinding
import com.welrolix.sdkcore.utils.hideKeyboard

class SelectionView(context: Context, formField: FormField, formConfiguration: FormConfiguration?)
    : BaseFormComponent<FormSelectCmpBinding>(context, formField, formConfiguration) {

    companion object {
        /**
         * Spinner position 0 holds a placeholder item ahead of the options, so option i sits at
         * position i + 1. Every conversion between spinner positions and formField.options indexes
         * adds or subtracts this value.
         */
        const val OptionsDeltaPosition = 1 //default selection == 0
    }

    /**
     * Spinner position of the current choice, where 0 means nothing is chosen. It is set to -1
     * while a rejected choice is rolled back, which makes data() return null.
     */
    private var selectedPosition = 0
    /**
     * Filled from formField.options when the spinner is set up on attach and null until then, so
     * getData() returns null before the view is first attached.
     */
    var options: List<FormFieldOption>? = null
    /**
     * Receives each user pick of a different value; that value is written to formField.value only
     * after the listener reports success.
     */
    var selectionChangeListener: SelectionListener? = null

    init {
        if (layoutParams == null) {
            // Applied only when the caller supplied no layout params; the dimension becomes both
            // the end and the bottom margin.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                context.resources.getDimensionPixelSize(R.dimen.form_selection_cmp_padding).also { padding ->
                    setMargins(0, 0, padding, padding)
                }
            }
        }

        id = R.id.selection_field

        orientation = VERTICAL

        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun getViewBinding(): FormSelectCmpBinding {
        val inflater = LayoutInflater.from(context)
        return FormSelectCmpBinding.inflate(inflater, this)
    }

    /**
     * Maps the spinner position back to an option: position 3 gives options[2].value, while
     * position 0 or -1 gives index -1 or -2, which getOrNull turns into null.
     */
    private fun data() = options?.getOrNull(selectedPosition - OptionsDeltaPosition)?.value

    override fun onError(errorType: String) {
        binding.selectionErrorTextView.apply {
            // The "requiredField" key shows the shared required-field text; any other string is
            // shown as the message itself.
            text = if (errorType == "requiredField") requiredText else errorType
            visibility = View.VISIBLE
        }
    }

    override fun getData(): String? {
        return data()
    }

    override fun validate(): Boolean {

        // Optional fields always pass. Required ones fail while the placeholder is selected or
        // while the chosen option has a null or empty value.
        isValid = if (formField.isRequired) !data().isNullOrEmpty() else true

        if (isValid) {
            binding.selectionErrorTextView.visibility = View.GONE
        } else {
            onError("requiredField")
        }

        return isValid
    }

    override fun setNextFocusDownId(nextFocusDownId: Int) {
        super.setNextFocusDownId(nextFocusDownId)
        // Copied to the inner spinner, which holds focus during keyboard navigation.
        binding.bcFormSelectSpinner.nextFocusDownId = nextFocusDownId
    }

    override fun setNextFocusForwardId(nextFocusForwardId: Int) {
        super.setNextFocusForwardId(nextFocusForwardId)
        binding.bcFormSelectSpinner.nextFocusForwardId = nextFocusForwardId
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // When the window regains focus, for example after the dropdown closes, focus is cleared
        // so the next focus gain reaches myFocusChangeListener again and reopens the dropdown.
        if (hasWindowFocus) {
            context.hideKeyboard(this)
            clearFocus()
        }
    }

    private val myFocusChangeListener = OnFocusChangeListener { _, focus ->
        if (focus) {
            // Gaining focus, from touch or from keyboard navigation, opens the dropdown by
            // clicking the spinner.
            binding.bcFormSelectSpinner.performClick()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        super.setOnFocusChangeListener(myFocusChangeListener)
        // Runs on each attach because detaching removes the listeners, so the listeners and the
        // adapter are rebuilt here.
        initSpinner()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Remove all listeners
        super.setOnFocusChangeListener(null)
        binding.bcFormSelectSpinner.onItemSelectedListener = null
    }

    private fun initSpinner() {
        val fieldLabel = getFieldLabel()

        initSelectionLabelView(fieldLabel)

        binding.bcFormSelectSpinner.apply {

            onFocusChangeListener = myFocusChangeListener

            options = formField.options
            // Without options, no adapter or selection listener is installed and the spinner stays
            // empty.
            if (options == null) return

            formConfiguration?.selectionDropdownBackground?.let {
                setPopupBackgroundDrawable(it)
            }

            adapter = SelectAdapter(formField, fieldLabel, formConfiguration, context)

            // When the restored choice comes from formField.value, the selection callback it
            // triggers finds the value unchanged and skips notifySelection.
            setDefaultSelection()

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, selection: Int, p3: Long) {

                    // Kept so notifySelection can report the previous option and roll the spinner
                    // back to it.
                    val prevSelection = selectedPosition

                    selectedPosition = selection

                    if (selection > 0) {
                        binding.bcFormSelectionLabel.visibility = View.VISIBLE

                        val newOption = formField.options[selection - OptionsDeltaPosition]

                        // Only a choice that differs from the stored value is reported, so
                        // reselecting the stored value notifies no one.
                        if (formField.value != newOption.value) { // value changed (not first selection)
                            notifySelection(newOption, prevSelection)
                        }

                    } else {
                        // Position 0 is the placeholder, so the label above the spinner is hidden.
                        binding.bcFormSelectionLabel.visibility = View.GONE
                    }

                    binding.selectionErrorTextView.visibility = View.GONE
                    // Clearing focus lets a later focus gain open the dropdown again.
                    this@SelectionView.clearFocus()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
        }
    }

    private fun Spinner.setDefaultSelection() {

        // Looks for formField.value among the options first. If the value is null or matches no
        // option, it falls back to the position of defaultOption; if that is missing too, the
        // spinner stays at position 0. Example: a value equal to options[2].value gives
        // setSelection(3).
        val index = formField.value?.let { selectedValue ->
            formField.options.indexOfFirst { option -> option.value == selectedValue }
                    .takeIf { it > -1 }
        } ?: formField.defaultOption?.let {

            val index = formField.options.indexOf(it)
            if (index > -1) index else null
        }

        index?.let { setSelection(index + OptionsDeltaPosition) }
    }

    private fun notifySelection(newOption: FormFieldOption, prevPosition: Int) {

        // Position 0 is the placeholder, so no previous option is reported for it.
        val prevOption = if (prevPosition > 0) formField.options[prevPosition - OptionsDeltaPosition] else null

        selectionChangeListener?.onSelectedOption(SelectionSpec(formField.key, newOption, prevOption) { success, error ->
            if (success) {
                // formField.value changes only after the listener confirms, so the stored value
                // always matches an accepted choice.
                formField.value = newOption.value
            } else if (error != null){
                // On a reported error, the spinner moves back to prevPosition and data() returns
                // null until a selection callback sets selectedPosition again. A failure with a
                // null error leaves the new pick shown but not stored.
                selectedPosition = -1
                binding.bcFormSelectSpinner.setSelection(prevPosition)
            }
        })
    }

    private fun initSelectionLabelView(label: String) {
        // An empty label leaves the label view untouched, so neither its text nor its style is
        // set.
        val labelView = label.takeIf { it.isNotEmpty() }?.let { binding.bcFormSelectionLabel }

        labelView?.apply {
            text = label

            formConfiguration?.fieldMainTextStyle?.also {
                it.size?.let { size ->
                    textSize = size.toFloat()
                }
                it.font?.let { font ->
                    typeface = font
                }
                it.color?.let { color ->
                    setTextColor(color)
                }
            }
        }
    }
}
