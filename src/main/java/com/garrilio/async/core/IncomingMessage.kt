/*
 * Received message that strips the /topic/ prefix from its target topic, takes its id from the
 * content's message id, and stores errors in its content, creating a default one when needed.
 */
package com.garrilio.async.core

import androidx.annotation.Keep

@Keep
class IncomingMessage(
    type: MessageType = MessageType("Unknown"),
    content: IncomingContent? = null): Message<IncomingContent>(type, content = content) {

    var targetTopic: String? = null
        set(value) {
            // For example, "/topic/abc" is stored as "abc"; values without the prefix are stored
            // unchanged.
            field = value?.removePrefix("/topic/")
        }

    /**
     * Falls back to the base id when the content has no message id.
     */
    override val id: String get() = content.messageId ?: super.id

    var responseTo: String? = null
    var finisher: String? = null
    var error: String?
        get() = _content?.error
        set(value) {
            // content is created on demand so the error can be stored
            if (_content == null) {
                _content = defaultContent()
            }
            _content!!.error = value
        }

    override fun defaultContent(): IncomingContent {
        return IncomingContent()
    }

    override fun toString(): String {
        return "Message:[type:$type],[id:$id],[responseTo:" +
                "$responseTo],[targetTopic:$targetTopic]," +
                "[error:$error]," +
                "[content:$content]"
    }

    /**
     * Equality needs a matching type and equal content, and content compares by message id only.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other !is IncomingMessage) false
        else type == other.type && content == other.content
    }

    override fun hashCode(): Int {
        return content.messageId?.hashCode() ?: 0
    }
}
