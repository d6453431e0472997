package com.garrilio.async.core

import com.garrilio.core.Chatter

/**
 * Every callback has an empty default body, so an implementer overrides only the events it
 * handles. error defaults to code 0 with no message or data.
 */
interface LiveChatListener {

    fun chatCreated() {}

    fun chatStarted() {}

    /**
     * Callback method for a new message the live chat received from the host.
     */
    fun messageReceived(messageId: String, message: String, timestamp:Long, sender: String) {}

    fun messageArrived(messageId: String, message: String, timestamp: Long, sender: String) {}
    /**
     * Callback method for any error that occurred during the interaction
     */
    fun error(code:Int = 0, message: String? = null, data: Any? = null) { }


    /**
     * Callback method for an operator changed
     */
    fun operatorChanged(chatter: Chatter) { }

}
