package com.garrilio.async

import com.garrilio.async.core.MessageType

//region where the state of messages is managed
//it may be a queue in the simplest implementation
interface MessageRegion<T> {

    val count: Int

    /**
     * These defaults throw. An implementation overrides only the lookups it supports.
     */
    operator fun get(messageType: MessageType): T? { throw UnsupportedOperationException("Region doesn't support this operation")}
    operator fun get(index: Int): T? { throw UnsupportedOperationException("Region doesn't support this operation")}
    fun forEachIndexed(block: (index: Int, element: T) -> Unit) { throw UnsupportedOperationException("Region doesn't support this operation")}

    fun pause()
    fun resume()

    fun clear()

}
