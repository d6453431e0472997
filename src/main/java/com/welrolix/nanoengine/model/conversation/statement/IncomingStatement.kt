package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

/**
 * Handles the incoming statement.
 * In other words, data received from the system, after the data is responded from the system.
 *
 * For example: when the user writes "hello", the system will respondent with "hi, how can i help?".
 * this text "hi, how can i help?" is the incoming statement.
 */
open class IncomingStatement : ChatStatement {

    constructor() : super()

    /**
     * The timestamp default is generated at each call. JvmOverloads gives Java callers the shorter
     * overloads.
     */
    @JvmOverloads
    constructor(text: String, timestamp: Long = SystemUtil.generateTimestamp(), scope: StatementScope = StatementScope.UnknownScope) : super(text, timestamp, scope)

    /**
     * Passes no timestamp, so ChatStatement's own default applies.
     */
    constructor(text: String, scope: StatementScope) : super(text, scope = scope)

}
