/*
 * Wraps the raw type string; toString returns that string unchanged.
 */
package com.garrilio.async.core

@JvmInline
value class MessageType(private val type: String) {
    override fun toString(): String {
        return type
    }
}
