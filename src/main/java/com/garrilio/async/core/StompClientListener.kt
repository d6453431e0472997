/*
 * Callbacks a client reports through: creation, connection, reconnection, topic messages, errors
 * and disconnection.
 */
package com.garrilio.async.core

interface StompClientListener {
    fun onCreated()

    fun onConnected()

    fun onReconnected()

    fun onMessage(targetTopic: String?, message: String?)

    fun onError(reason: String?, message: String?)

    fun onDisconnected(reason: DisconnectReason?)
}
