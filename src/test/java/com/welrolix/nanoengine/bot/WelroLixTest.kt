/*
 * Checks the bot engine against the bot stub: configuration loading, conversation creation,
 * statements, postbacks, article requests and event tracking. It also covers feedback, entity and
 * personal info requests, and error reports. Three helpers turn callbacks into blocking calls by
 * storing the result and polling with waitFor. The tests share one BotAccount whose info.id the
 * engine fills when it creates a conversation. Tests that need a session therefore wait on that id
 * or on hasSession before posting.
 */
package com.welrolix.nanoengine.bot

import com.google.gson.JsonParser
import com.welrolix.nanoengine.Entity
import com.welrolix.nanoengine.NanoAccess
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.nanoengine.PersonalInfoRequest
import com.welrolix.nanoengine.model.ApprovalResponse
import com.welrolix.nanoengine.model.ArticleResponse
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.ChatChannel
import com.welrolix.nanoengine.model.PhoneChannel
import com.welrolix.nanoengine.model.conversation.FeedbackRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bot.BotServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class WelroLixTest {

    private val server = BotServer().start()

    /**
     * The engine writes the conversation id into this account's info, and several tests read it
     * back.
     */
    private val account = BotAccount("key", "acme", "help").apply { host = server.host }

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) = waitUntil(null, condition = condition)

    /** Fetches the configuration through [access] and waits for the result. */
    private fun configurationOf(access: NanoAccess): DataStructure<Boolean> {
        var loaded: DataStructure<Boolean>? = null
        access.fetchConfiguration(object : ConfigurationLoaded {
            override fun onComplete(result: DataStructure<Boolean>) { loaded = result }
        })
        waitFor { loaded != null }
        return loaded!!
    }

    /** A bot chat whose conversation has been created. */
    private fun startedChat() = BotChat(account).apply {
        initConversation()
        waitFor { hasSession }
    }

    /** Runs [post] with a statement callback and waits for its answer or error. */
    private fun answerOf(post: (OnStatementResponse) -> Unit): DataStructure<StatementResponse> {
        var result: DataStructure<StatementResponse>? = null
        post(object : OnStatementResponse {
            override fun onResponse(response: StatementResponse) { result = DataStructure(response) }
            // Errors are wrapped with null data, so callers take either data or error.
            override fun onError(error: NRError) { result = DataStructure(null, error) }
        })
        waitFor { result != null }
        return result!!
    }

    @Test
    fun engineFetchesConfigurationAndAnswersStatementsPostbacksAndArticles() {
        // initializeConversation returns the access handle the rest of the test drives.
        val access = WelroLix.initializeConversation(account)
        assertEquals(true, configurationOf(access).data)

        access.createConversation(account)
        // The id is filled asynchronously once the stub creates the conversation.
        waitFor { account.info.id.isNotBlank() }

        val answer = answerOf { access.postStatement(StatementRequest("I forgot my password"), it) }.data!!
        assertEquals(1002L, answer.articleId)
        assertTrue(answer.text.startsWith("Open Settings"))

        // The first quick option is posted back as it is to get the follow-up answer.
        val option = answer.quickOptions!!.first()
        val followUp = answerOf { WelroLix.getInternalAccess().postPostbackRequest(option, it) }.data!!
        assertEquals(1003L, followUp.articleId)
        // Three of the follow-up's quick options carry a channel.
        assertEquals(3, followUp.quickOptions?.mapNotNull { it.nRchannel }?.size)

        val article = answerOf { WelroLix.getInternalAccess().postArticleIdRequest("1004", it) }.data!!
        // Asking for article 1004 directly yields a carousel whose items are the three plan
        // titles.
        assertEquals(StatementResponse.Carousel, article.responseType)
        assertEquals(listOf("Basic", "Team", "Business"), article.multiAnswers.map { it.title })

        // A fresh BotChat's tracker sends to the same stub, and the first recorded event is
        // checked.
        BotChat(account).botEventTrackerHandler!!.trackEvent(BotQueryEventParams())
        waitFor { server.events.isNotEmpty() }
        assertEquals("MESSAGE - Bot Query", server.events[0]["eventName"])
        // The event params are sent as JSON text that includes the account name.
        assertTrue(server.events[0]["eventParams"]!!.contains("\"aiAccountName\":\"acme\""))
    }

    @Test
    fun eventsBufferedUntilTheSessionIdArrivesKeepTheirOwnData() {
        val tracker = BotChat(account).botEventTrackerHandler!!
        // The first event is sent at once; the next two wait in the buffer for its session id.
        (1..3).forEach { tracker.trackEvent(BotQueryEventParams().apply { questionLength = "$it" }) }
        waitFor { server.events.size == 3 }
        // Each event's params are parsed and compared as a set of three, so arrival order does not
        // matter but every value must appear.
        assertEquals(setOf("1", "2", "3"), server.events.map { JsonParser.parseString(it["eventParams"]).asJsonObject["questionLength"].asString }.toSet())
    }

    @Test
    fun articleChannelsAndFeedbackReachTheServer() {
        val chat = startedChat()

        var article: ArticleResponse? = null
        // The three requests are in flight together, and the wait below needs all three answers.
        chat.getArticle(1003, object : OnDataResponse.Defaults<ArticleResponse>() {
            override fun onResponse(response: Response<ArticleResponse>) { article = response.data }
        })
        var channels: ChannelsList? = null
        chat.getArticleChannels(1002, false, object : OnDataResponse.Defaults<ChannelsList>() {
            override fun onResponse(response: Response<ChannelsList>) { channels = response.data }
        })
        var approval: ApprovalResponse? = null
        chat.postFeedback(object : OnDataResponse.Defaults<ApprovalResponse>() {
            override fun onResponse(response: Response<ApprovalResponse>) { approval = response.data }
        }, 1002, FeedbackRequest.TypeNegative, "I forgot my password", FeedbackRequest.ReasonWrongAnswer)
        waitFor { article != null && channels != null && approval != null }

        assertEquals("Contact support", article!!.title)
        // The article's first channel is a PhoneChannel with the stub's number.
        assertEquals("+1 555 0100", (article!!.channels[0] as PhoneChannel).phoneNumber)
        // no channels of its own: the server offers all, each as its own class
        assertEquals("1001:2001:visitor-key-1001:s1", channels!!.channels.filterIsInstance<ChatChannel>().first().apiKey)
        assertTrue(approval!!.result)
        // The stub stored the feedback reason and the conversation id taken from the account.
        assertEquals(FeedbackRequest.ReasonWrongAnswer, server.feedbacks.last()["feedbackReason"])
        assertEquals(account.info.id, server.feedbacks.last()["id"])
    }

    @Test
    fun missingEntitiesAreAskedOfTheProviderAndTheStatementIsSentAgain() {
        val chat = BotChat(account)
        var asked: List<String>? = null
        chat.setEntitiesProvider(object : EntitiesProvider {
            override fun provide(params: ArrayList<String>, responseData: Completion<ArrayList<Entity>>) {
                // Records the entity names it is asked for and answers synchronously with one
                // conversation entity.
                asked = params
                responseData.onComplete(arrayListOf(Entity("conversation", "ORDER_NUMBER", "A-77", Entity.TEXT, "1")))
            }
            override fun provide(params: PersonalInfoRequest, responseData: PersonalInfoRequest.Callback) {}
        })
        // The provider is set before the conversation starts.
        chat.initConversation()
        waitFor { chat.hasSession }

        val answer = answerOf { chat.postStatement(StatementRequest("where is my order 123456"), it) }.data!!
        assertEquals(listOf("ORDER_NUMBER"), asked)
        // This is the answer the stub gives once the entity is filled in.
        assertEquals("Order A-77 is on its way and arrives within three days.", answer.text)
        // the long number travels as a token and comes back as typed
        assertEquals("where is my order 123456", answer.statement)
        assertNotEquals(server.statements.last(), "where is my order 123456")
    }

    @Test
    fun anAnswerAskingForPersonalInfoArrivesWhenNoProviderIsSet() {
        val chat = startedChat()

        // With no personal info provider set, the answer for article 1010 still arrives.
        val answer = answerOf { chat.postStatement(StatementRequest("what is my name"), it) }.data!!
        assertEquals(1010L, answer.articleId)
    }

    @Test
    fun aLanguageDictionaryWithoutThumbsStillLoadsTheConfiguration() {
        // The copy of the stub's data lives in a temp file that is deleted when the JVM exits.
        val data = File.createTempFile("kb-", ".json").apply { deleteOnExit() }
        // Dropping the thumbs entry gives a dictionary without it.
        data.writeText(File("stubs/bot/kb.json").readText().replace(", \"thumbs\": {}", ""))
        // A second stub serves the altered data, apart from the shared server.
        val other = BotServer(data.path).start()
        try {
            val access = WelroLix.initializeConversation(BotAccount("key", "acme", "help").apply { host = other.host })
            assertEquals(true, configurationOf(access).data)
        } finally {
            // Stopped even when the assertion fails.
            other.stop()
        }
    }

    @Test
    fun unknownConversationIsReportedAndCreatedAnew() {
        val chat = BotChat(account)
        // An id the stub does not know makes the next statement fail.
        account.info.id = "stale"

        val error = answerOf { chat.postStatement(StatementRequest("hello"), it) }.error!!
        assertEquals("statement_error", error.errorCode)
        assertEquals(NRError.ConversationNotFound, error.reason)
        // The engine then creates a new conversation, whose id starts with conv-.
        waitFor { account.info.id.startsWith("conv-") }
        assertNotEquals("stale", account.info.id)
    }

    @Test
    fun errorAnswerReachesTheCallerAsNRError() {
        val chat = startedChat()

        // No statement text and no postback: the server refuses it.
        val error = answerOf { chat.postStatement(StatementRequest(" "), it) }.error!!
        assertEquals("statement_error", error.errorCode)
        // The refusal is classed as a client error.
        assertEquals(NRError.ClientError, error.reason)
    }
}
