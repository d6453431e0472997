/*
 * Base for typed messages whose content is filled in lazily. Reading content when _content is null
 * calls the subclass's defaultContent once and stores the result. _content is what Gson writes,
 * under the key "content".
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName

abstract class Message<CONTENT : Content> protected constructor(
    type: MessageType = MessageType("Unknown"),
    open val id: String = "0",
    content: CONTENT? = null) {

    val type: MessageType = type

    @SerializedName("content")
    protected var _content: CONTENT? = content

    val content: CONTENT get() = this._content ?: defaultContent().also { this._content = it }

    protected abstract fun defaultContent(): CONTENT
}
