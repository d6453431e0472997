/*
 * Extends NanoAccess with the bot account and two more posting calls, which send a chosen quick
 * option or an article id and return a StatementPostStatus.
 */
package com.welrolix.nanoengine

import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.model.StatementPostStatus

interface InternalNanoAccess : NanoAccess {

    val accountParams : BotAccount

    /**
     * The response callback is nullable, so a post can be made without listening for its reply.
     */
    fun postPostbackRequest(quickOption: QuickOption, onStatementResponse: OnStatementResponse?) : StatementPostStatus
    fun postArticleIdRequest(articleId: String, onStatementResponse: OnStatementResponse?) : StatementPostStatus

}
