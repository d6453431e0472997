/*
 * Models a carousel chat element whose data lives in a wrapped statement. The secondary
 * constructors build or receive that statement and pass it up, and items reads and writes the
 * response's multi-answer list.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.MultiAnswerItem
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.nanoengine.model.conversation.statement.ResponseOptionsHandler
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

open class CarouselChatElement : OptionsChatElement, CarouselElementModel
{
    constructor() : super(CarouselElement)

    // JvmOverloads gives Java callers one overload per trailing default parameter.
    @JvmOverloads
    constructor(
        timeStamp: Long, content: String,
        scope: StatementScope = StatementScope.NanoBotScope,
        articleId: Long = 0,
        options: List<QuickOption>? = null,
        items: ArrayList<MultiAnswerItem> = arrayListOf()
    ) : this(StatementResponse(content, timeStamp, scope).apply {
        this.articleId = articleId
        optionsHandler = ResponseOptionsHandler().withQuickOptions(options)
    }) {
        // Items are set only after the statement is in place, because the setter writes into
        // statementResponse.
        this.items = items
    }

    constructor(statement: ChatStatement) : super(CarouselElement, statement)

    constructor(element: ContentChatElement) : this(element.chatStatement)


    // Without a statementResponse, the getter returns a new empty list each time and the setter
    // drops the value.
    var items : ArrayList<MultiAnswerItem>
        get() = statementResponse?.multiAnswers ?: ArrayList()
        set(value)  { statementResponse?.multiAnswers = value }

    override val elemCarouselItems: List<MultiAnswerItem>
        get() = items

    override val elemType : Int
        get() = CarouselElement
}
