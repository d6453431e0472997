/*
 * Holds a list of quick options along with the statement they came from. The element's scope is
 * always read from that statement, and elemOptions exposes the mutable options list directly.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

/**
 * an element that holds a QuickOptions data
 *
 */
class QuickOptionsElement(var options: List<QuickOption>? = null,
                          statement: ChatStatement)
    : ChatElement(ElementType.QUICK_OPTIONS), OptionsElementModel {

    /**
     * Reassigning this changes elemScope on the next read, because the getter is not cached.
     */
    var statementResponse: ChatStatement = statement

    override val elemScope: StatementScope get() = statementResponse.scope

    override val elemOptions: List<QuickOption>?
            get() = options
}
