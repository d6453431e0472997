package com.common.utils.chatForm

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The sample app's chat form: a vertical column that holds the form's field views.
 */
class FormFieldsContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }
}
