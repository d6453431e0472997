/*
 * Base for all chat elements: it keeps an integer type code and delegates id, timestamp, content
 * and text to a wrapped ChatStatement. That statement starts as ChatStatement.empty until a
 * constructor or caller assigns one. The elem* properties expose these values through
 * ElementModel, and the companion holds the type codes.
 */
package com.welrolix.convesationui.structure.elements

import com.google.gson.annotations.JsonAdapter
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

abstract class ChatElement(private var type: Int) : ElementModel {

    /**
     * Gson reads and writes this field through ChatStatementAdapter instead of its default
     * reflection.
     */
    @JsonAdapter(ChatStatementAdapter::class)
    open var chatStatement : ChatStatement = ChatStatement.empty

    constructor(type: Int, content: String, timestamp: Long): this(type) {
        this.content = content
        this.timestamp = timestamp
    }

    constructor(type: Int, statement: ChatStatement) : this(type) {
        chatStatement = statement
    }

    @Deprecated("Constructor signature changed. " +
            "Please use other constructor options")
    /**
     * Same effect as the (type, content, timestamp) constructor, with the last two parameters
     * swapped.
     */
    constructor(type: Int, timestamp: Long, content: String) : this(type) {
        this.content = content
        this.timestamp = timestamp
    }

    open var eId: String
    get() = chatStatement.sId
    set(value) {
        chatStatement.sId = value
        }

    /**
     * Java callers see the getter as timestamp() rather than getTimestamp().
     */
    @get:JvmName("timestamp")
    var timestamp: Long
    get() = chatStatement.timestamp
    set(value) {
        chatStatement.timestamp = value
    }


    /**
     * The annotation has SOURCE retention, so it only guides tools and is gone at runtime.
     */
    @ChatElementType
    fun elementType(): Int = this.type

    /**
     * Changes the code reported by both elementType() and elemType.
     */
    fun setType(type: Int) {
        this.type = type
    }

    /**
     * content and text read and write the same chatStatement.text, so setting one changes the
     * other.
     */
    open var content: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    open var text: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    // storable elements can be removed only while they are not ready for storage
    open fun isRemovable() = if (this is StorableChatElement) {
        !isStorageReady
    } else true

    @Transient
    internal var interceptable = true

    /**
     * Kept on the element itself, separate from chatStatement.scope.
     */
    @Transient open var scope : StatementScope = StatementScope.UnknownScope

    override val elemTimestamp: Long
        get() = timestamp

    override val elemContent: String?
        get() = content

    override val elemScope: StatementScope
        get() = scope

    override val elemType: Int
        get() = type

    companion object {

        const val UndefinedElement = -1
        const val DatestampElement = 0
        const val OutgoingElement = 1
        const val IncomingElement = 2
        const val CarouselElement = 3
        const val SystemMessageElement = 4
        const val FeedbackElement = 5
        const val QuickOptionsElement = 6
        const val RemovableSystemMessageElement = 8
        const val UploadElement = 9

        @Retention(AnnotationRetention.SOURCE)
        @Target(
            AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER,
            AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION,
            AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
            AnnotationTarget.LOCAL_VARIABLE
        )
        annotation class ChatElementType
    }
}
