/*
 * Supplies charsets, a line separator and a rule-removal helper, each choosing the older API below
 * a set SDK level.
 */
package com.welrolix.sdkcore.utils

import android.os.Build
import android.widget.RelativeLayout
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

val CharsetsCompat_UTF_8: Charset = if (Build.VERSION.SDK_INT < 19) Charset.forName("UTF-8") else StandardCharsets.UTF_8

val CharsetsCompat_US_ASCII: Charset = if (Build.VERSION.SDK_INT < 19) Charset.forName("US-ASCII") else StandardCharsets.US_ASCII

private val SystemLineSeparator: String = if (Build.VERSION.SDK_INT < 19) System.getProperty("line.separator") else System.lineSeparator()

fun RelativeLayout.LayoutParams.removeRuleCompat(verb: Int) {
    // Below API 17 removeRule is unavailable, so setting the rule's value to 0 clears it instead.
    if (Build.VERSION.SDK_INT < 17) {
        addRule(verb, 0)
    } else {
        removeRule(verb)
    }
}

fun getSystemLineSeparator(): String {
    return SystemLineSeparator
}
