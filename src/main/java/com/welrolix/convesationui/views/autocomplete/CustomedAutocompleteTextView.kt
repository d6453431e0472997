/*
 * Shows an autocomplete dropdown for a text field. Each non-blank edit is passed to an attached
 * provider, and its suggestions are shown only if their query still matches the current text. A
 * discardText flag lets the next onTextChanged skip the provider once; replaceText, setTextOnly
 * and state restore set it. isPopupAboveAnchor tracks whether the popup opened above or below the
 * field, tells the listener and adjusts the vertical offset. Turning autocomplete off clears
 * suggestions, removes the adapter and pauses the provider, and turning it on reverses this.
 */
package com.welrolix.convesationui.views.autocomplete

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.providers.AutocompleteProvider
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.ErrorListener
import com.welrolix.sdkcore.utils.isPortraitMode
import com.welrolix.sdkcore.utils.runMain
import kotlin.properties.Delegates

@SuppressLint("RestrictedApi")
class CustomedAutocompleteTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    interface DropdownListener {
        fun onOpen(upperDropdown: Boolean?)
        fun onDismiss()
        fun onSelection(selected: Spannable)
    }

    var uiConfig: CustomedAutocompleteUIConfig = CustomedAutocompleteUIConfig(context)
        set(value) {
            field = value
            updateUI()
        }

    private var discardText: Boolean = false

    /**
     * Assigning null also clears suggestions. clear() then assigns null again, which does nothing
     * here because the value already matches, so there is no recursion.
     */
    internal var aProvider: AutocompleteProvider? = null
        set(value) {
            if (value != field) {
                field = value
                if (value == null ) clear()
            }
        }

    var errorListener: ErrorListener? = null

    var listener: DropdownListener? = null

    var useSelectedTextOnSelection = false

    /**
     * Reacts only to a non-null change. For example, null to true calls onOpen(true) and sets the
     * offset to -2. Dismissing resets it to null, so the next open reports again even if the popup
     * lands on the same side.
     */
    var isPopupAboveAnchor: Boolean? by Delegates.observable(null) {_, old, new ->
        if (new != null && old != new) {
            listener?.onOpen(new)
            dropDownVerticalOffset = if (new == true) -2 else 0
        }
    }

    // Enabled only while the flag is set and a non-paused provider is attached
    var autocompleteEnabled: Boolean = true
        get() = field && aProvider?.paused == false
        set(value) {
            // This compares against the computed getter. So with no provider, or a paused one,
            // setting false returns here and leaves the stored flag as it was.
            if (autocompleteEnabled == value) return

            field = value
            if (!value) disableAutocomplete()
            else enableAutocomplete()
        }

    private val autoAdapter
        get() = adapter as? AutocompleteAdapter

    init {
        setAnimation(null)
        dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        dropDownHorizontalOffset = this.left
        dropDownVerticalOffset = 0
        // A threshold of 1 lets the dropdown show after a single typed character.
        threshold = 1

        setAutocompleteAdapter(context)
        setListeners()

        setDropDownBackgroundDrawable(getDropdownDrawable(context, uiConfig.popupBackground))
        setStyleConfig(uiConfig.inputStyleConfig)
    }

    companion object {

        const val InstanceState = "instanceState"
        const val TextState = "textState"
        const val DropdownState = "dropdownState"

        /**
         * StateListDrawable takes the first state that matches. The above-anchor drawable must
         * come before the empty state set, which matches every state.
         */
        fun getDropdownDrawable(context: Context, drawables: Pair<Drawable?, Drawable?>) = StateListDrawable().apply {

            val (up, down) = drawables

            addState(  intArrayOf(android.R.attr.state_above_anchor), up)
            addState(  intArrayOf( ), down)
        }
    }

    private fun updateUI() {
        setStyleConfig(uiConfig.inputStyleConfig)
        autoAdapter?.uiConfig = uiConfig.suggestionUIConfig
        setDropDownBackgroundDrawable(getDropdownDrawable(context, uiConfig.popupBackground))
        setHintTextColor(uiConfig.hintColor)
    }

    internal fun setSuggestions(suggestions: List<Spannable>) {
        autoAdapter?.update(suggestions)
    }

    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            this.putParcelable(InstanceState, super.onSaveInstanceState())
            this.putString(TextState, text.toString())

            // The dropdown flag is saved only in portrait. In other orientations the key is
            // missing, and restore then treats the dropdown as open.
            if (context.isPortraitMode()) this.putBoolean(DropdownState, isPopupShowing)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {

        if (state is Bundle) {
            super.onRestoreInstanceState(null)

            // Restoring calls setText, which would start a query. The query is skipped only when
            // the saved flag says the dropdown was closed, so a dropdown that was open is filled
            // again.
            discardText = state.containsKey(DropdownState) && !state.getBoolean(DropdownState)
            setText(state.getString(TextState))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {

        if (discardText) {
            discardText = false
            return
        }

        when {
            // Suggestions are cleared only when the field became empty. Text made only of
            // whitespace leaves them in place.
            text.isNullOrBlank() -> if (lengthAfter == 0) autoAdapter?.clear()
            else ->  aProvider?.produce(text.toString()) { res ->
                res.error?.let {
                    errorListener?.onError(it)
                    // On a provider error the listener is told, and suggestions and the dropdown
                    // are cleared.
                    clearSuggestions()
                } ?: runMain {
                    val suggestions = res.data
                    // Results arrive asynchronously. A result for "ab" that arrives after the user
                    // typed "abc" is dropped, because its query no longer equals the text.
                    if (suggestions != null && res.query == this.text.toString()) {
                        setSuggestions(suggestions)
                    }
                }
            }
        }
    }

    // Does not call super
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    }

    override fun showDropDown() {
        Log.v("autocomplete", "popup open: isPopupShowing = $isPopupShowing")
        if (!autocompleteEnabled) return
        super.showDropDown()

        // This is read after super.showDropDown, so the popup has already been placed.
        isPopupAboveAnchor = internalPopup()?.isAboveAnchor
    }

    override fun replaceText(text: CharSequence?) {
        // Choosing a suggestion calls replaceText. The flag stops the new text from starting
        // another query. Unless useSelectedTextOnSelection is set, the field is emptied.
        discardText = true

        super.replaceText(if (!useSelectedTextOnSelection) "" else text)
    }

    fun clear() {
        clearSuggestions()
        aProvider = null
    }

    private fun clearSuggestions() {
        autoAdapter?.clear()
        // Any exception from dismissing the dropdown is ignored.
        try {
            dismissDropDown()
        } catch (_: Exception) { }
    }

    /**
     * Sets the text without a query and puts the cursor at the end.
     */
    fun setTextOnly(text: CharSequence) {
        clearSuggestions()

        discardText = true
        setText(text)
        setSelection(text.length)
    }

    private fun enableAutocomplete() {
        aProvider?.paused = false
        // A new adapter is made only if disableAutocomplete removed the old one.
        if (adapter == null) setAutocompleteAdapter(context)
    }

    private fun disableAutocomplete() {
        clearSuggestions()
        setAdapter(null)
        aProvider?.paused = true
    }

    private fun setAutocompleteAdapter(context: Context) {
        // The adapter starts with the current suggestion style, and updateUI passes later changes
        // on to it.
        setAdapter(AutocompleteAdapter(context, R.layout.autocomplete_row).apply { uiConfig = this@CustomedAutocompleteTextView.uiConfig.suggestionUIConfig })
    }

    /**
     * Listeners
     */

    private fun setListeners() {

         // One dismiss handler is shared by both registration paths. Resetting to null lets the
         // next open call onOpen again.
         val onDismiss = {
            Log.d("autocomplete", "popup dismiss")
            isPopupAboveAnchor = null
            listener?.onDismiss()
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) setOnDismissListener { onDismiss() }
        else internalPopup()?.setOnDismissListener { onDismiss() }

        onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val selected = adapter.getItem(position) as? Spannable
            // A selection is reported only for Spannable items. Suggestions are cleared in every
            // case.
            if (listener != null && selected!=null)
                listener?.onSelection(selected)

            clearSuggestions()
        }

    }
}
