/*
 * Maps stored type codes to the classes Gson parses them into, and element classes to the
 * statement classes they wrap. Under the JvmName annotation, Java sees these functions as members
 * of ChatElementFactoryKt. ChatElementFactory calls typeToChatElementClass to pick its parse
 * target.
 */
@file:JvmName("ChatElementFactoryKt")

package com.welrolix.convesationui.structure.factory

import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.elements.SystemChatElement
import com.welrolix.convesationui.views.chatelement.UploadChatElement
import com.welrolix.convesationui.views.chatelement.UploadChatStatement
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement

/**
 * IncomingElement gives OptionsChatElement, not IncomingChatElement. Any unlisted code gives
 * ContentChatElement.
 */
internal fun typeToChatElementClass(storableElement: StorableChatElement): Class<out Any> = when(storableElement.type) {

    ChatElement.OutgoingElement -> LocalChatElement::class.java

    ChatElement.IncomingElement -> OptionsChatElement::class.java

    ChatElement.CarouselElement -> CarouselChatElement::class.java

    ChatElement.SystemMessageElement -> SystemChatElement::class.java

    ChatElement.FeedbackElement -> FeedbackElement::class.java

    ChatElement.UploadElement -> UploadChatElement::class.java

    else -> ContentChatElement::class.java
}


    /**
     * Matches by exact class equality, so an unlisted subclass gives ChatStatement.
     * CarouselChatElement and OptionsChatElement both give StatementResponse.
     */
    internal fun <T:Class<ChatElement>> T.statementType():Class<out Any> = when {

        this == UploadChatElement::class.java -> UploadChatStatement::class.java

        this == LocalChatElement::class.java -> StatementRequest::class.java

        this == CarouselChatElement::class.java ||
                this== OptionsChatElement::class.java -> StatementResponse::class.java

        else -> ChatStatement::class.java

    }
