package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

/**
 * Handles the outgoing statement.
 * In other words, data received from the system creation, before the data is responded to the system.
 *
 * For example: when the user writes "hello", the "hello" text is the outgoing statement.
 */
open class OutgoingStatement : ChatStatement {

    /**
     * Stays null unless a constructor is given one.
     */
    var source: String? = null

    constructor() : super()

    @JvmOverloads
    constructor(
        text: String,
        timestamp: Long = SystemUtil.generateTimestamp(),
        scope: StatementScope = StatementScope.UnknownScope,
        source: String? = null
    ) : super(text, timestamp, scope) {
        // Set after the super constructor has run.
        this.source = source
    }

    /**
     * Passes no timestamp, so ChatStatement's default timestamp applies.
     */
    internal constructor(
        text: String,
        scope: StatementScope,
        source: String? = null
    ) : super(text, scope = scope) {
        this.source = source
    }

}
