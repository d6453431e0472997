/*
 * Adapts a StatementResponse to the Article interface. Each property is read from the response on
 * every access, and channels are supplied separately.
 */
package com.welrolix.convesationui.fragments

import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

internal class ChanneledResponse(private val articleResponse: StatementResponse, private var channelsList: ChannelsList? = null): Article {

    /**
     * Falls back to the raw statement when there is no article meta or no transformed title.
     */
    override val title: String?
        get() = articleResponse.articleMeta?.transformedTitle ?: articleResponse.statement

    override val body: String?
        get() = articleResponse.text

    override val channels: ChannelsList?
        get() =  channelsList

    override val id: Long
        get() = articleResponse.articleId

    override val isFeedbackEnabled: Boolean?
        get() = articleResponse.feedbackEnabled

}
