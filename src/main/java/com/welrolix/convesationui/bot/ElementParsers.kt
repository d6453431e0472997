package com.welrolix.convesationui.bot

import android.text.Html

import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement

import kotlin.math.min

internal fun String?.orEmptyTrim() : String {
    return this.orEmpty().trim()
}

internal fun ChatElement.toReadoutElement(): ReadoutMessage? {

    return when (this){
        is CarouselChatElement -> CarouselReadoutMessage(this)
        is LocalChatElement -> null
        is ContentChatElement -> ReadoutMessage(this)
        else -> null
    }
}

/**
 * Extension method that calculate and returns a plain text limited by a size.
 * A [StorableChatElement] message's text value may include `html` tags i.e. `<p>Please check these options</p>.

 *
 * @param limitLength An Int marks limited size of plain text messages to return
 * if it has one - otherwise will return the original text value without a trailing line break.
 *
 * @return A [CharSequence] text if limited has been ended by ellipses otherwise the original text [String].
 */

internal fun StorableChatElement.getLimitedText(limitLength: Int): CharSequence {
    val fText = Html.fromHtml(this.text)
    val limited = (if (limitLength > 0) fText else null)?.subSequence(0, min(limitLength, fText.length)) ?:fText
    // Three dots are added only when text was cut. Otherwise one trailing line break left by
    // Html.fromHtml is removed.
    return if (limited.length < fText.length) limited.padEnd(limited.length + 3, '.')
    else limited.removeSuffix("\n")
}
