/*
 * Base for form-field views that are LinearLayouts backed by a view binding. The binding comes
 * from the subclass's getViewBinding and is only created here on the first attach to a window, so
 * reading binding before that throws. The class also holds the required-field message and a
 * validity flag, and builds the label shown for the field.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.util.AttributeSet
import androidx.viewbinding.ViewBinding
import android.widget.LinearLayout
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.welrolix.convesationui.bold.ui.FormComponent
import com.welrolix.convesationui.bold.ui.FormConfiguration

abstract class BaseFormComponent<Binding : ViewBinding> @JvmOverloads constructor(context: Context, var formField: FormField, var formConfiguration: FormConfiguration?, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), FormComponent {

    protected lateinit var binding: Binding

    var requiredText: String = "Field is mandatory"
    var isValid = true

    abstract fun getViewBinding(): Binding

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!::binding.isInitialized) binding = getViewBinding()
    }

    protected fun getFieldLabel(): String {

        // A required field labelled "Name" yields "* Name", and a null label yields an empty
        // string.
        return formField.label?.let { if (formField.isRequired) "* $it" else it } ?: ""
    }
}
