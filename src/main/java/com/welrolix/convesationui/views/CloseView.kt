package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The article's close button; a null config keeps what the layout set.
 */
class CloseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setUiConfig(config: CloseUIConfig?) {
        config?.let { text = it.text }
    }
}
