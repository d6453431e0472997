/*
 * Pairs a readout message with a request id.
 */
package com.welrolix.convesationui.structure.components

import com.welrolix.convesationui.bot.ReadoutMessage

class ReadRequest(var readoutMessage : ReadoutMessage, val readReqId : String) {
    var readoutResult:String? = null
        get() {
            // Until a result is set, the getter recomputes it from the message on each read.
            return field ?: readoutMessage.toReadout()
        }
}
