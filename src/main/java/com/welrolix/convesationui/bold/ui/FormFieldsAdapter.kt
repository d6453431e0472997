/*
 * Turns a FormData's fields into input views inside a host container and copies the entered values
 * back. createFields picks a component for each field type, applies branded labels and errors, and
 * links keyboard focus from each component to the next and finally to an id outside the form. Each
 * added view's tag holds its field index, and saveFilledValues and validate walk the container's
 * children and use that tag to write each component's data to the matching field. Selection events
 * from every selection view pass through one forwarding listener.
 */
package com.welrolix.convesationui.bold.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.view.ViewCompat

import com.garrilio.bold.boldchat.core.FormData
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldType
import com.welrolix.convesationui.bold.ui.boldFormComponents.BaseFormComponent
import com.welrolix.convesationui.bold.ui.boldFormComponents.RatingView
import com.welrolix.convesationui.bold.ui.boldFormComponents.SelectionView
import com.welrolix.convesationui.bold.ui.boldFormComponents.TextInputView
import com.welrolix.convesationui.databinding.FormRatingCmpBinding
import com.welrolix.convesationui.databinding.FormSelectCmpBinding
import com.welrolix.convesationui.databinding.FormTextCmpBinding
import com.welrolix.sdkcore.utils.children
import com.welrolix.sdkcore.utils.lazyM

/**
 * Builds one view per supported field into a container. Entered values are written back into
 * formData.getFields() by field index.
 */
class FormFieldsAdapter(var formData: FormData, context: Context?) {

    /**
     * All selection views share this one forwarding object, so a listener set after createFields
     * still receives their events.
     */
    private val selectionListener = object : SelectionListener {

        override fun onSelectedOption(selectionSpec: SelectionSpec) {
            innerSelectionListener?.onSelectedOption(selectionSpec)
        }

    }

    private var fieldsContainer: ViewGroup? = null

    private fun getTextInputView(context: Context, formField: FormField, formConfiguration: FormConfiguration): BaseFormComponent<FormTextCmpBinding> =
        TextInputView(context, formField, formConfiguration)

    private fun getSelectionView(context: Context, formField: FormField, formConfiguration: FormConfiguration): BaseFormComponent<FormSelectCmpBinding> = SelectionView(context, formField, formConfiguration).also { selection ->
        selection.selectionChangeListener = selectionListener
    }

    private fun getRatingView(context: Context, formField: FormField, formConfiguration: FormConfiguration): BaseFormComponent<FormRatingCmpBinding> = RatingView(context, formField, formConfiguration)

    /**
     * Read from formData on each access; when it is null, requiredText is left unset on new
     * components.
     */
    val errorMessage: String?
        get() = formData.getString("api#chat#required_error")

    /**
     * createFields reads this for every component, so replacing it affects only components created
     * afterwards.
     */
    var frmConfiguration: FormConfiguration by lazyM { FormConfiguration(context) }

    private var innerSelectionListener: SelectionListener? = null

    fun setOptionSelectionListener(listener: SelectionListener?) {
        innerSelectionListener = listener
    }

    fun createFields(context: Context, container: ViewGroup, nextFocusId: Int) {
        fieldsContainer = container

        // the last added component, linked to the next one for focus navigation
        var view: BaseFormComponent<*>? = null

        formData.getFields()?.forEachIndexed { index, field ->

            fun View.setLayoutParams(index: Int) {
                id = ViewCompat.generateViewId()
                // The tag keeps the index into formData.getFields(). Skipped field types leave gaps,
                // and the tag still maps each view back to its own field.
                tag = index

                (view as? View)?.nextFocusDownId = id
                (view as? View)?.nextFocusForwardId = id
                (view as? TextInputView)?.setImeOptions(EditorInfo.IME_ACTION_NEXT)

                // The gap becomes a top margin and the field padding is applied to the view
                // itself, both only when the layout params are MarginLayoutParams.
                fieldsContainer?.addView(this, layoutParams?.apply {
                    (this as? ViewGroup.MarginLayoutParams)?.also { margins ->
                        margins.topMargin = frmConfiguration.fieldsGap
                        setPadding(frmConfiguration.fieldPadding, frmConfiguration.fieldPadding, frmConfiguration.fieldPadding, frmConfiguration.fieldPadding)
                    }
                })
            }

            // The run blocks ignore their receivers. Label and validationError are overwritten
            // only when formData.strings has the branding key, and the type switch runs either
            // way. Unsupported types yield null and get no view.
            val component = formData.strings[field.labelBrandingKey]?.let { label -> field.label = label }
                .run { formData.strings[field.errorBrandingKey]?.let { error -> field.validationError = error } }
                .run {
                    when (field.type) {
                        FormFieldType.Text, FormFieldType.Email, FormFieldType.Phone -> getTextInputView(context, field, frmConfiguration)
                        FormFieldType.Select, FormFieldType.Radio -> getSelectionView(context, field, frmConfiguration)
                        FormFieldType.Rating -> getRatingView(context, field, frmConfiguration)
                        else -> null
                    }
                }?.let { v -> errorMessage?.let { v.requiredText = it }; v }

            component?.setLayoutParams(index)
            // Only added components become the focus predecessor, so a skipped field does not
            // break the chain.
            if (component != null) view = component
        }

        // Sends focus from the container's last child to the given id; nothing is set when the
        // container is empty.
        setNextFocusForward(nextFocusId)

        fieldsContainer?.invalidate()
    }

    fun setNextFocusForward(nextFocusId: Int) {
        getLastView()?.let {
            it.nextFocusForwardId = nextFocusId
            it.nextFocusDownId = nextFocusId
        }
    }

    private fun getLastView(): View? = fieldsContainer?.children()?.lastOrNull()

    fun validate() = saveFilledValues { it.validate() }

    /**
     * A null precondition saves every component. Otherwise the walk returns false at the first
     * component whose precondition fails, and values already written for earlier components stay
     * in formData.
     */
    fun saveFilledValues(precondition: ((FormComponent) -> Boolean)? = null): Boolean {
        fieldsContainer?.apply {
            repeat(childCount) { index ->
                getChildAt(index)?.also { child ->
                    (child as? FormComponent)?.let { field ->
                        if (precondition?.invoke(field) != false) {
                            // For example, if field 1 has an unsupported type, the children carry
                            // tags 0 and 2, so the second child writes to fields[2].
                            val childIndex = child.tag as Int
                            formData.getFields()?.get(childIndex)?.value = field.data

                        } else return false
                    }

                }
            }
        }
        return true
    }
}
