/*
 * State event carrying a state string, a scope that defaults to UnknownScope, optional data and a
 * post-event callback, with the state names kept as constants; InQueueEvent extends it.
 */
package com.garrilio.core

import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event

open class StateEvent @JvmOverloads constructor(val state: String, var scope: StatementScope = StatementScope.UnknownScope,
                      data: Any? = null, postEvent: (() -> Unit)? = null) : Event(com.garrilio.core.State, data, postEvent) {

    /**
     * Lets callers pass data without a scope, in which case the scope stays UnknownScope.
     */
    constructor(state: String, data: Any? = null) : this(state, StatementScope.UnknownScope, data)

    companion object {
        const val Unavailable = "Unavailable"
        const val Created = "created"
        const val Preparing = "preparing"
        const val Idle = "idle"
        const val InQueue = "in_queue"
        /**
         * the live conversation is initiated
         */
        const val Started = "started"
        const val Resumed = "resumed"
        /**
         * the live conversation is paused
         */
        const val Paused = "paused"
        /**
         * the live conversation is canceled
         */
        const val Canceled = "canceled"

        // The constant values are the strings carried in state, so Pending is sent as
        // "pending_acceptance" rather than as its name.
        const val Pending = "pending_acceptance"

        const val Accepted = "accepted"


        const val Ending = "ending"
        /**
         * the live conversation is ended
         */
        const val Ended = "ended"
        /**
         * connection was restored
         */
        const val Reconnected = "reconnected"

        const val NetworkConnection = "network_connection"

        // Chat window lifecycle states, kept separate from the conversation states above.
        const val AttachedToContext = "context_attached_to_chat_window"
        const val ChatWindowDetached = "chat_window_detached"
        const val ChatWindowLoaded = "chat_window_loaded"
    }
}
