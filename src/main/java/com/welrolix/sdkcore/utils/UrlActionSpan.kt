/*
 * Link span that passes its URL to onURLClicked when one is set, otherwise falls back to URLSpan's
 * own click handling.
 */
package com.welrolix.sdkcore.utils

import android.text.style.URLSpan
import android.view.View

class UrlActionSpan(url: String) : URLSpan(url), URLActionListener {

    override var onURLClicked: ((url: String) -> Unit)? = null

    override fun onClick(widget: View) {
        onURLClicked?.invoke(url) ?: super.onClick(widget)
    }


}
