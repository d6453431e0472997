package com.garrilio.core

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.getAs

/**
 * Status update for one outbound message. The id must match the chat bubble's id. The deprecated
 * constructor turns a Long timestamp into this id with toString().
 */
class StatusEvent(val id:String, val status: Int, data: Any? = null): Event("statement_status", data) {

    /**
     * @property id message time-stamp as a unique identifier for find the matching chat message bubble for update it's status.
     * @property status message status (sent, delivered, seen...).
     * @property data outbound chat statement.
     *
     * @param timestamp the message time-stamp as a unique identifier for find the matching chat message bubble for update it's status.
     * @param status message status (sent, delivered, seen...).
     * @param data outbound chat statement.
     */
    @Deprecated("timestamp -> id")
    constructor(timestamp:Long, status: Int, data:Any? = null) : this(timestamp.toString(), status, data)

    /**
     * Reads data as a ChatStatement, so construct with the outbound statement if this will be
     * read.
     */
    val statement: ChatStatement
        get() = data.getAs<ChatStatement>()
}
