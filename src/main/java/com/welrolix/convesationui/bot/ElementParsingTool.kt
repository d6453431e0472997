/*
 * Builds plain Spanned readouts of a carousel or options element. Each readout is the element's
 * HTML text, passed through getLimitedText, then a newline and a numbered list. For example, text
 * "Pick" with items A/a and B/b gives "Pick\n1. A-a\n2. B-b\n".
 */
package com.welrolix.convesationui.bot

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned

import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement

object ElementParsingTool {

    /**
     * The default limitLength of -1 means no truncation, because getLimitedText only cuts when the
     * limit is above 0.
     */
    fun parseCarousel(carousel: CarouselChatElement, limitLength: Int = -1): Spanned {

        val spanText = SpannableStringBuilder(carousel.getLimitedText(limitLength).toString() + "\n")

        // Numbering is 1-based, and each entry is written as title-subtitle with no spaces around
        // the dash.
        carousel.items.forEachIndexed { index, it ->

            spanText.append("${index+1}. ${it.title}-${it.subtitle}")
            spanText.append('\n')
        }

        return SpannableString.valueOf(spanText)
    }

    fun parseIncoming(element: OptionsChatElement, limitLength: Int = -1): Spanned {

        val spanText = SpannableStringBuilder(element.getLimitedText(limitLength).toString() + "\n")

        // Options are listed only when persistent options are reported. A null list adds nothing,
        // so the result is just the text and a newline.
        if(element.hasPersistentOptions()){
            element.getPersistentOptions()?.forEachIndexed { index, it ->

                spanText.append("${index+1}. ${it.text}")
                spanText.append('\n')
            }
        }

        return SpannableString.valueOf(spanText)
    }
}
