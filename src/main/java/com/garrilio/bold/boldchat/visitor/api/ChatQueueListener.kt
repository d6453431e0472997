/*
 * Told the visitor's queue position each time it changes.
 */
package com.garrilio.bold.boldchat.visitor.api

interface ChatQueueListener {
    fun onUpdateQueue(queue: Int, isQueued: Boolean)
}
