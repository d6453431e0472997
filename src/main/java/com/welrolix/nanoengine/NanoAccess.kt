/*
 * Declares the engine calls for creating a conversation, loading configuration and posting
 * statements, each with a default body so implementers override only the calls they need.
 */
package com.welrolix.nanoengine

import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.sdkcore.model.StatementPostStatus

interface NanoAccess {

    /**
     * The default bodies of this call and fetchConfiguration do nothing.
     */
    fun createConversation(account: BotAccount) {}
    fun fetchConfiguration(configurationLoaded: ConfigurationLoaded?){}
    /**
     * The default sends nothing and returns a new StatementPostStatus.
     */
    fun postStatement(statement: StatementRequest, onStatementResponse: OnStatementResponse?) : StatementPostStatus = StatementPostStatus()
}
