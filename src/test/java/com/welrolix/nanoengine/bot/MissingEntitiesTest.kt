/*
 * Checks BotChat against the bot stub when no entities provider is set. A statement that needs an
 * entity comes back as a MissingEntities answer naming that entity, and the stub receives the
 * statement only once.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.utils.NRError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import stubs.bot.BotServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class MissingEntitiesTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(10), condition = condition)

    @Test
    fun withoutAProviderTheAnswerNamingTheMissingEntitiesIsDeliveredAsItIs() {
        val chat = BotChat(BotAccount("key", "acme", "help").apply { host = server.host })
        // initConversation works asynchronously, and hasSession turns true once the conversation
        // exists.
        chat.initConversation()
        waitFor { chat.hasSession }
        var answer: StatementResponse? = null
        chat.postStatement(StatementRequest("where is my order"), object : OnStatementResponse {
            override fun onResponse(response: StatementResponse) { answer = response }
            // An error is dropped, leaving answer null so the wait below does not succeed.
            override fun onError(error: NRError) {}
        })
        waitFor { answer != null }
        assertEquals(StatementResponse.MissingEntities, answer!!.responseType)
        // The single missing entity is named as the stub defines it.
        assertEquals(listOf("ORDER_NUMBER"), answer!!.missingEntities.toList())
        // the statement was sent once, with no entities
        assertEquals(listOf("where is my order"), server.statements)
    }
}
