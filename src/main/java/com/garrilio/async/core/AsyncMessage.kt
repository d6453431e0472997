/*
 * Wraps a typed Message payload with application and sender fields.
 */
package com.garrilio.async.core

import com.google.gson.Gson

data class AsyncMessage<MT: Message<*>>(
    val application: String? = null,
    val payload: MT,
    val sender: String = "") : Any() {

    val id: String? get() = payload.id
    val messageType: MessageType get() = payload.type

    override fun toString(): String {
        // Serialises the whole envelope, payload included, with a fresh Gson each call.
        return Gson().toJson(this)
    }
}
