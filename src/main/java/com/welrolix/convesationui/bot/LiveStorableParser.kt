/*
 * Turns a list of stored chat elements into one Spanned transcript in which each entry is labeled
 * with a speaker name. Carousel and options elements go through ElementParsingTool helpers under
 * the bot name. Content and feedback elements use their own limited text, under a speaker chosen
 * from the element type. Any other type is only logged. limitLength is passed to each of these
 * text calls, and prefix is placed in front of a non-blank result.
 */
package com.welrolix.convesationui.bot

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import com.welrolix.convesationui.structure.controller.StorableElementParser
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement

class LiveStorableParser(var prefix:String = "",
                         var limitLength:Int = -1): StorableElementParser<Spanned> {
    companion object{
        const val visitorName = "Visitor"
        const val botName = "Bot"
        const val botSystem = "System"
    }
    
    override fun parse(elements: List<StorableChatElement>) : Spanned {

        val outcome = SpannableStringBuilder()
        elements.forEach { element ->
            when (element) {
                is CarouselChatElement -> {
                    outcome.append(parseCarousel(botName, element)).appendLine()
                }
                is OptionsChatElement -> {
                    outcome.append(parseIncoming(botName, element)).appendLine()
                }
                is ContentChatElement,
                    is FeedbackElement-> {
                    // Content and feedback entries end with two line breaks, the literal \n plus
                    // appendLine, so they are followed by a blank line, unlike carousel and
                    // options entries.
                    outcome.append("${getLogger(element)}: ${element.getLimitedText(limitLength)}\n").appendLine()
                }
                else -> {
                    Log.w("ChatRecorder", "!!!!!!!!!!!! Element of type ${element.type} is missing parsing functionality")
                }
            }
        }
        // A blank transcript, including one from an empty element list, is returned as it is
        // without the prefix; otherwise the prefix is joined in front through string
        // interpolation.
        return if (outcome.isNotBlank())
            SpannableString.valueOf("$prefix$outcome") else outcome
    }

    // Element types 1 and 5 come from the visitor, 4 from the system, the rest from the bot.
    private fun getLogger(element: StorableChatElement): String {
        return when (element.type) {
            ChatElement.OutgoingElement, ChatElement.FeedbackElement ->{ visitorName }
            ChatElement.SystemMessageElement -> botSystem
            else -> { botName }
        }
    }

    private fun parseCarousel(loggerName: String, carousel: CarouselChatElement): Spanned {
        return SpannableString.valueOf(SpannableStringBuilder("$loggerName: ${ElementParsingTool.parseCarousel(carousel, limitLength)}"))
    }

    private fun parseIncoming(loggerName: String, optionsChatElement: OptionsChatElement): Spanned {
        return SpannableString.valueOf(SpannableStringBuilder("$loggerName: ${ElementParsingTool.parseIncoming(optionsChatElement, limitLength)}"))
    }
}
