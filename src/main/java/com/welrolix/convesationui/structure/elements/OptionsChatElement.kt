/*
 * Wraps a bot response whose text, article id, options and feedback metadata all live on the
 * underlying StatementResponse, and the element keeps no separate copies. Each accessor casts
 * chatStatement to StatementResponse and reads or writes through it. When the statement is some
 * other type, reads return null, 0 or a fresh handler, and writes are dropped without error. The
 * detailed constructor builds a new StatementResponse, then sets the options handler and article
 * id on it, so those setters work only because the superclass has already stored that statement.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.FeedbackMeta
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.nanoengine.model.conversation.statement.ResponseOptionsHandler
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

/**
 * An options chat element that represents a statement response from engine, having action options
 *
 */
open class OptionsChatElement : IncomingChatElement {

    protected val statementResponse get(): StatementResponse? = chatStatement as? StatementResponse

    var articleId: Long
        get()
            = statementResponse?.articleId ?: 0
        set(value) {
            statementResponse?.articleId = value
        }

    override val elemType: Int
        get() = elementType()

    override val elemPersistentOptions: List<QuickOption>?
        get() = getPersistentOptions()


    /**
     * Never null: with no response statement, articleId is 0, so this gives "0".
     */
    override val elemArticleId: String?
        get() = articleId.toString()

    override val elemFeedbackValue: String?
        get() = feedbackMeta?.feedbackType

    constructor() : this(ElementType.BOT) {}

    constructor(@ElementType type: Int = ElementType.BOT) : super(type, StatementScope.NanoBotScope) {}

    @ElementType
    constructor(@ElementType type: Int = ElementType.BOT,
                statement: ChatStatement)
            : super(type, statement = statement) {
    }

    constructor(element: ContentChatElement) : this(element.elementType(), element.chatStatement) {}

    @JvmOverloads
    constructor(@ElementType type: Int = ElementType.BOT, timestamp: Long, content: String, scope: StatementScope,
                articleId: Long = 0, persistentOptions: List<QuickOption>? = null, quickOptions: List<QuickOption>? = null
    ) : super(type, statement = StatementResponse(content, timestamp, scope)) {
        // Runs after super has stored the new StatementResponse, so both setters reach it; the
        // null defaults for either options list are passed to the handler as given.
        optionsHandler = ResponseOptionsHandler().withQuickOptions(quickOptions).withPersistentOptions(persistentOptions)
        this.articleId = articleId
    }

    // region ElementOptions Statement
    var statement: String?
        get() = statementResponse?.statement
        set(value) {
            statementResponse?.statement = value
        }

    fun getPersistentOptions(): List<QuickOption>? = optionsHandler.persistentOptions

    fun getQuickOptions(): List<QuickOption>? = optionsHandler.quickOptions

    fun getOptionsKind(): String? = optionsHandler.getOptionsKind()

    var feedbackMeta: FeedbackMeta?
        get() = statementResponse?.feedbackMeta
        set(value) {
            statementResponse?.feedbackMeta = value
        }

    /**
     * Without a StatementResponse, the getter returns a new handler on every access, so changes
     * made through it, such as clearQuickOptions or persistInlineOptions, are not kept.
     */
    private var optionsHandler: ResponseOptionsHandler
        get() = statementResponse?.optionsHandler ?: ResponseOptionsHandler()
        set(value) {
            statementResponse?.optionsHandler = value
        }

    fun persistInlineOptions() = optionsHandler.persistInlineOptions()

    fun hasQuickOptions(): Boolean = optionsHandler.hasQuickOptions()

    fun hasPersistentOptions(): Boolean = optionsHandler.hasPersistentOptions()

    fun hasInlineOptions(): Boolean = optionsHandler.hasInlineOptions()

    fun hasChannelOptions(): Boolean = optionsHandler.hasChannelOptions()

    /**
     * Maps a kind name to a check. The && short-circuits, so the first quick option is read only
     * after hasQuickOptions() returns true. For example, "feedback" is true only when that first
     * option's kind is "feedback". Any kind not listed falls back to hasOptions().
     */
    fun hasOptions(kind: String): Boolean =
        when (kind) {
            "feedback" -> hasQuickOptions() && getQuickOptions()!![0].getKind() == "feedback"
            "inlineChoice" -> hasInlineOptions()
            "other" -> hasPersistentOptions()
            "channel" -> hasChannelOptions()
            else -> hasOptions()
        }

    fun hasOptions(): Boolean = optionsHandler.hasOptions()

    /**
     * The handler returned by withQuickOptions is discarded, so this clears only if that call
     * changes the statement's own handler in place.
     */
    fun clearQuickOptions() {
        optionsHandler.withQuickOptions(null)
    }
    // endregion ElementOptions
}
