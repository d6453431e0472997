/*
 * Adds async-chat callbacks to LiveChatListener, each an empty default that implementers may
 * override.
 */
package com.garrilio.async.core

import com.garrilio.bold.boldchat.visitor.api.EndedReason

interface AsyncListener: LiveChatListener {

    fun chatReconnected() { }
    fun chatEnded(endedReason: EndedReason) {}
    fun lastReceivedIdUpdate(id: String) {}
    fun onMissedFetched(status: Int) {}
}
