/*
 * Contract for a STOMP client that connects, subscribes to topics by id, sends messages and
 * reports events to listener.
 */
package com.garrilio.async.core

interface IStompClient {
    var listener: StompClientListener?
    var enableAutoReconnection:Boolean
    val isConnected: Boolean

    fun connect(destination: String, timeout: Long = -1L, heartBeat: Pair<Long, Long>? = null)
    fun disconnect(statusCode: Int, reason: String? = null)

    fun subscribe(topic: String, id: String)
    fun unsubscribe(topic: String, id:String)

    fun send(topic: String?, message: String, messageId: String? = null)

    /**
     * The default release does nothing.
     */
    fun release() {}
}
