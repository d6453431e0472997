/*
 * Operator event with an action, such as operator changed or typing, an optional scope, and data
 * read back as a nullable Typer.
 */
package com.garrilio.core

import com.garrilio.Typer
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event

class OperatorEvent(val action:String,
                    val scope: StatementScope? = null,
                    data: Any? = null): Event(Operator, data) {

    val operator
    get() = data as Typer?

    companion object {
        const val OperatorChanged = "operator_changed"
        const val OperatorTyping = "operator_typing"
    }
}
