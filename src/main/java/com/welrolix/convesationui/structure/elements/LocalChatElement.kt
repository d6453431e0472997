/*
 * Models a message the user sends. The statement-based constructors hand an element type, a
 * statement and a status to ContentChatElement, and the content-based ones first wrap the text in
 * an OutgoingStatement with the given scope and timestamp. The timestamp defaults to
 * SystemUtil.generateTimestamp() at call time, the status to UNKNOWN and the type to PERSON.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

/**
 * A local chat element that represents a statement sent from user
 *
 */
open class LocalChatElement : ContentChatElement, OutgoingElementModel {
    /**
     * Selects the ContentChatElement implementation of elemType explicitly, rather than any
     * default reached through OutgoingElementModel.
     */
    override val elemType: Int
        get() = super<ContentChatElement>.elemType

    /**
     * Creates an element with no statement passed here.
     */
    constructor() : super(ElementType.PERSON) {}

    constructor(@ElementType type:Int) : super(type) {}

    /**
     * Both content-based constructors delegate here after building their OutgoingStatement.
     */
    constructor(@ElementType type: Int = ElementType.PERSON, statement: ChatStatement, @ElementStatus status: Int = ElementStatus.UNKNOWN)
            : super(type, statement, status) {
    }

    // region Deprecated
    @Deprecated("Constructor signature changed. Please use other constructor options")
    @JvmOverloads
    constructor(timestamp: Long, content: String, scope: StatementScope, @ElementStatus status: Int = ElementStatus.UNKNOWN, @ElementType elementType: Int = ElementType.PERSON)
        : this(elementType, OutgoingStatement(content, timestamp, scope), status)
    // endregion

    @JvmOverloads
    constructor(content: String, scope: StatementScope = StatementScope.UnknownScope, timestamp: Long = SystemUtil.generateTimestamp(),
                @ElementStatus status: Int = ElementStatus.UNKNOWN,
                @ElementType elementType: Int= ElementType.PERSON
    ) : this(elementType, OutgoingStatement(content, timestamp, scope), status)
}
