package com.welrolix.convesationui.views

import android.content.Context
import com.welrolix.convesationui.R

/**
 * The look of the article's close button: the text it shows.
 */
class CloseUIConfig(context: Context) {
    var text: CharSequence = context.getString(R.string.close_article)
}
