/*
 * A chat element of type 5 that wraps a StatementResponse and holds positive and negative values
 * plus the feedback type the user selected. The element counts as ready for storage only once a
 * type is selected. Its scope is read from and written to the wrapped response. Its text is built
 * from the selection, and its storage key is the element's JSON from a plain Gson.
 */
package com.welrolix.convesationui.structure.elements

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.welrolix.nanoengine.model.conversation.statement.FeedbackMeta
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope

class FeedbackElement : ChatElement, StorableChatElement, FeedbackElementModel {

    var positiveValue: String
    var negativeValue: String

    var selectedType:String? = null

    /**
     * Through this annotation, the plain Gson used by storageKey writes the response in
     * ChatStatementAdapter's class-name wrapper.
     */
    @JsonAdapter(ChatStatementAdapter::class)
    val statementResponse: StatementResponse

    var displayType: Int

    override val isStorageReady: Boolean
        get() = selectedType != null

    constructor(statement: StatementResponse,
                positiveValue: String,
                negativeValue: String,
                selectedType: String? = statement.feedbackMeta?.feedbackType)
            : super(5, ChatStatement("", scope = StatementScope.NanoBotScope)) {
        this.positiveValue = positiveValue
        this.negativeValue = negativeValue
        this.statementResponse = statement
        displayType = 1
        this.selectedType = selectedType
    }

    /**
     * Builds an element with an empty NanoBotScope response and empty positive and negative
     * values.
     */
    constructor() : this(StatementResponse(scope = StatementScope.NanoBotScope),"", "")

    /**
     * Takes StorableChatElement's implementation rather than ChatElement's.
     */
    override val status: Int
        get() = super<StorableChatElement>.status
    override val elemSelectedType: String?
        get() = selectedType
    val articleId: Long
        get() = statementResponse.articleId

    val feedbackMeta: FeedbackMeta?
        get() = statementResponse.feedbackMeta

    override val type get() = 5

    override val storageKey: ByteArray get() {
        return Gson().toJson(this).toByteArray()
    }

    override val id: String get() = eId

    override var scope: StatementScope
        get() = statementResponse.scope
        set(value) { statementResponse.scope = value }

    // the text is derived from the selected feedback type and can't be set
    override var text: String
        get() = (selectedType ?: "") + " feedback"
        set(value) {}
}
