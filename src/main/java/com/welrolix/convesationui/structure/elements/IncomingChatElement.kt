package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

/**
 * An incoming chat element that represents a statement received from the chat engine
 *
 */
open class IncomingChatElement : ContentChatElement, IncomingElementModel {

    /**
     * Reports the element's actual type instead of the BOT default declared in
     * IncomingElementModel.
     */
    override val elemType: Int
        get() = elementType()

    constructor(@ElementType type: Int = ElementType.BOT, scope: StatementScope) : super(type, scope = scope)

    @ElementType
    constructor(@ElementType type:Int = ElementType.BOT, statement: ChatStatement)
            : super(type, statement, 99)
}
