/*
 * A local chat element for system messages. The content constructors wrap content, timestamp and
 * scope in a ChatStatement and pass it on with the default type 4. The no-argument constructor
 * passes only type 4.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

open class SystemChatElement : LocalChatElement, SystemMessageElementModel {

    constructor(): super(4)

    constructor(type: Int = 4, statement: ChatStatement): super(type, statement)

    constructor(content: String, scope: StatementScope, timestamp: Long = SystemUtil.generateTimestamp()) : this(statement = ChatStatement(content, timestamp, scope))

    /**
     * Same result as the content constructor, with the arguments in another order.
     */
    @Deprecated("Constructor signature changed. Please use other constructor options")
    constructor(timestamp: Long, content: String, scope: StatementScope) : this(statement = ChatStatement(content, timestamp, scope))
}
