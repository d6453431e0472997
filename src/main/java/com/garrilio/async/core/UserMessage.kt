/*
 * Message of UserContent; without content, reading content creates a default UserContent.
 */
package com.garrilio.async.core

class UserMessage(type: MessageType, id: String = "0", content: UserContent? = null)
    : Message<UserContent>(type, id, content) {

    override fun defaultContent(): UserContent = UserContent()
}
