/*
 * Turns chat elements into readout messages for text-to-speech. ReadoutMessage's shared defaults
 * are set from the context each time a parser is built.
 */
package com.welrolix.convesationui.bot

import android.content.Context
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.sdkcore.model.Parser

class ChatTTSParser(context: Context):Parser<ChatElement, ReadoutMessage?> {

    init {
        ReadoutMessage.setDefaults(context)
    }
    override fun parse(data: ChatElement) = data.toReadoutElement()
}
