/*
 * Message event whose data is a ChatStatement; the text constructor wraps the given string in a
 * new ChatStatement.
 */
package com.garrilio.core

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.Event

class MessageEvent @JvmOverloads constructor(message: ChatStatement, postEvent: (() -> Unit)? = null): Event(Message, message, postEvent) {

    val message
    get() = data as ChatStatement

    constructor(content: String) : this(ChatStatement(content))
}
