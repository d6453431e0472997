/*
 * Wraps a ChatStatement as a storable chat element and exposes the statement's scope, text,
 * timestamp and status through the StorableChatElement and ElementModel properties. storageKey
 * serialises the whole element with a shared Gson. That Gson sends ChatStatement values through
 * ChatStatementAdapter, which records the concrete statement class for later restoring. Most
 * constructors funnel into the (type, statement, status) one.
 */
package com.welrolix.convesationui.structure.elements

import com.google.gson.GsonBuilder
import com.welrolix.nanoengine.model.AgentType
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

open class ContentChatElement : ChatElement, StorableChatElement {

    /**
     * Stays UNKNOWN when a constructor without a status argument is used.
     */
    override var status = ElementStatus.UNKNOWN

    override val isStorageReady: Boolean
        get() = super.isStorageReady


    constructor(type: Int) : super(type)

    constructor(type: Int, statement: ChatStatement) : super(type, statement)

    constructor(type: Int, statement: ChatStatement, status: Int = ElementStatus.UNKNOWN): super(type, statement) {
        this.status = status
    }

    constructor(type: Int, chatElement: ContentChatElement) : this(type, chatElement.chatStatement, chatElement.status)

    /**
     * Copies the type, timestamp, scope and status of another storable element, but the new
     * statement's content is an empty string.
     */
    constructor(element: StorableChatElement) : this(element.type, ChatStatement("", element.timestamp, element.scope), element.status)
    @Deprecated("Will be removed on version 4.6.0 !! \nConstructor signature changed. \nPlease use other constructor options")
    constructor(type: Int, timestamp: Long, content: String, scope: StatementScope, agentType: AgentType = AgentType.None, status: Int = ElementStatus.UNKNOWN) : this(type, content, scope, timestamp, status)

    @JvmOverloads
    constructor(type: Int, content: String = "", scope: StatementScope, timestamp: Long = SystemUtil.generateTimestamp(), status: Int = ElementStatus.UNKNOWN)
            : this(type, ChatStatement(content, timestamp, scope), status)

    override var scope: StatementScope
        get() = chatStatement.scope
        set(value) { chatStatement.scope = value }

    fun status(): Int = status

    override val type get() = elementType()
    override val storageKey: ByteArray get() {
        // The JSON is rebuilt on every access and encoded with Kotlin's default UTF-8, so any
        // change to the element's fields changes the key.
        return elementGson.toJson(this).toByteArray()
    }

    override val id: String get() = eId

    override val elemTimestamp: Long
        get() = timestamp

    override val elemContent: String?
        get() = content

    override val elemScope: StatementScope
        get() = scope

    /**
     * Reads and writes go to the element's content.
     */
    override var text: String
        get() = content
        set(value) { content = value }

    override val elemType: Int
        get() = super<ChatElement>.elemType

    companion object{
        /**
         * One Gson instance is shared by all instances of this class.
         */
        internal val elementGson = GsonBuilder().apply {
            this.registerTypeHierarchyAdapter(ChatStatement::class.java, ChatStatementAdapter<ChatStatement>())
        }.create()
    }
}
