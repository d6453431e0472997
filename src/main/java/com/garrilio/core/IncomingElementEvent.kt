/*
 * User event that wraps a ChatStatement, and whose init block assigns that statement's scope to
 * the event's scope.
 */
package com.garrilio.core

import com.welrolix.sdkcore.model.ChatStatement

internal class IncomingElementEvent @JvmOverloads constructor(val statement: ChatStatement, action: String, data: Any? = null, postEvent: (() -> Unit)? = null) :
        UserEvent(action, data, postEvent) {
    init {
        scope = statement.scope
    }
}
