/*
 * An OutgoingStatement subtype adding no state, so callers can tell it apart by type.
 */
package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.sdkcore.model.StatementScope

class AutoOutgoingStatement(text: String,
                            timestamp: Long,
                            scope: StatementScope = StatementScope.UnknownScope) :
    OutgoingStatement(text, timestamp, scope)
