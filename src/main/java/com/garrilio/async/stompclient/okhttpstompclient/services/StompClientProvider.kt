package com.garrilio.async.stompclient.okhttpstompclient.services

import com.garrilio.async.stompclient.okhttpstompclient.model.Frame

/**
 * Contract for a STOMP client session. The null defaults for subscription id and disconnect reason
 * are declared here, so every implementation inherits them, because Kotlin forbids overrides from
 * restating default values.
 */
interface StompClientProvider {

    /**
     * isConnected - existence of a session established and ready to communicate
     * @return - true for an existed connection
     */
    fun isConnected() : Boolean

    /**
     * sendFrame
     * @param frame - a STOMP frame
     */
    fun sendFrame(frame: Frame)

    /**
     * sendMessage
     * @param destination - SEND frame destination header
     * @param body - body payload
     */
    fun sendMessage(destination: String?, body: String)

    /**
     * subscribe - STOMP subscription
     * @param destination - a string destination for sent messages
     * @param id - an optional subscription identifier
     */
    fun subscribe(destination: String, id: String? = null)

    /**
     * unSubscribe - unregister a subscription for the given destination
     * @param destination - a destination for the messages sent to
     * @param id - a unique identifier for this specific subscription to a single message stream
     */
    fun unSubscribe(destination: String, id: String? = null)

    /**
     * disconnect
     * @param statusCode - status code for a STOMP Disconnect frame
     * @param reason - status message for STOMP Disconnect frame
     */
    fun disconnect(statusCode:Int, reason: String? = null)
}
