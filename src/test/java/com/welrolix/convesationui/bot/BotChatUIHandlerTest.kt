/*
 * Drives the bot chat UI under Robolectric against a BotServer stub, either through the sample
 * BasicActivity started with intent extras or through a ChatController built in a plain
 * FragmentActivity. HttpRequest.overrideConnect records the URL of each request it is called for,
 * so tests can check which endpoints were reached. Helpers flatten the view tree, find shown views
 * by text or id, type into the autocomplete input and press the send view. Each test then waits on
 * screen texts, on the feedback, statements and channeling reports the stub records, or on the
 * lists filled by the host listener and account provider.
 */
package com.welrolix.convesationui.bot

import android.content.Intent
import com.sdk.common.BasicActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrolix.convesationui.R
import com.welrolix.convesationui.fragments.ArticleFragment
import com.welrolix.convesationui.fragments.WebViewFragment
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.convesationui.structure.handlers.AccountInfoProvider
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.autocomplete.BotAutocompleteFragment
import com.welrolix.convesationui.views.autocomplete.BotCompletionViewModel
import com.welrolix.convesationui.views.autocomplete.CustomedAutocompleteTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welrolix.nanoengine.bot.BotChat
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.UrlActionSpan
import android.text.Spanned
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the sample's bars and the chat fit
class BotChatUIHandlerTest {

    private val server = BotServer().start()
    /**
     * This is a var because startSample replaces it with the sample activity. Every view helper
     * reads activity.window, so they all follow the replacement.
     */
    private var activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().windowFocusChanged(true).get()
    private val errors = mutableListOf<NRError>()
    private val phones = mutableListOf<String>()
    /**
     * Receives the accounts the provider is asked for that are not bot accounts, that is, handover
     * targets.
     */
    private val handovers = mutableListOf<AccountInfo>()
    private val requests = mutableListOf<String>()

    init {
        // The override is set on HttpRequest itself, shared by every request, so stop clears it
        // after each test.
        HttpRequest.overrideConnect = { requests.add(it.url); null }
    }

    @After
    fun stop() {
        HttpRequest.overrideConnect = null
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(10), condition = condition)

    /**
     * listOfNotNull makes a null root yield an empty list; otherwise this is a depth-first walk
     * with each parent before its children.
     */
    private fun all(view: View? = activity.window.decorView): List<View> = listOfNotNull(view) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: listOf())

    private fun shown(view: View? = activity.window.decorView) = all(view).filter { it.isShown }

    private fun texts(view: View? = activity.window.decorView) = shown(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Builds a controller on a bot account that points at the stub, attaches the loaded fragment,
     * and returns only once the welcome answer is shown and the input is enabled.
     */
    private fun startChat(settings: ConversationSettings = ConversationSettings()): Fragment {
        val account = BotAccount("key", "acme", "help").apply { host = server.host }
        var loaded: Fragment? = null
        ChatController.Builder(activity).conversationSettings(settings).chatEventListener(object : ChatEventListener {
            override fun onError(error: NRError) { errors.add(error) }
            override fun onPhoneNumberSelected(phoneNumber: String) { phones.add(phoneNumber) }
        }).accountProvider(object : AccountInfoProvider {
            override fun provide(params: AccountInfo, responseData: Completion<AccountInfo>) {
                // Bot accounts complete at once. Any other account is only recorded and never
                // completed, so a handover goes no further than the provider.
                if (params is BotAccount) responseData.onComplete(params) else handovers.add(params)
            }
            override fun update(account: AccountInfo) {}
        }).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor { loaded != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts().any { it.contains("I am the help bot") } && input().isEnabled }
        return loaded!!
    }

    /** Starts the sample host app on a bot account at the replacement. */
    private fun startSample() {
        // The sample reads the key, account, knowledge base and host from these extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), BasicActivity::class.java)
                .putExtra("apiKey", "key").putExtra("account", "acme").putExtra("kb", "help").putExtra("host", server.host)
        activity = Robolectric.buildActivity(BasicActivity::class.java, intent).setup().windowFocusChanged(true).get()
        waitFor { texts().any { it.contains("I am the help bot") } && input().isEnabled }
    }

    /** Taps the last shown view of some size with this text (or the clickable view holding it). */
    private fun tap(text: String) {
        waitFor { texts().contains(text) }
        var view: View? = shown().last { it is TextView && it.text.toString() == text && it.width > 0 && it.height > 0 }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * The first shown autocomplete field; first throws if the chat has none on screen.
     */
    private fun input() = shown().filterIsInstance<CustomedAutocompleteTextView>().first()

    private fun send(text: String) {
        input().setText(text)
        // Child 0 of the first shown SendView is the view that gets clicked to send.
        shown().filterIsInstance<SendView>().first().getChildAt(0).performClick()
    }

    /**
     * Null when the fragment manager holds no ArticleFragment.
     */
    private fun openArticle() = activity.supportFragmentManager.fragments.filterIsInstance<ArticleFragment>().firstOrNull()

    /**
     * Valid only while an article is open; otherwise openArticle()!! throws.
     */
    private fun page() = openArticle()!!.view!!.findViewById<WebView>(R.id.article_webview)

    /**
     * Waits until a view with this id is shown, then clicks the first one.
     */
    private fun click(id: Int) {
        waitFor { shown().any { it.id == id } }
        shown().first { it.id == id }.performClick()
    }

    @Test
    fun readMoreOpensTheArticlePageAndLinkedArticlesAnswerInTheChat() {
        startSample()
        send("what is your return policy")
        tap(activity.getString(R.string.read_more))
        // The article screen must show exactly these texts, in this order.
        waitFor { openArticle()?.view?.let { texts(it) } == listOf("Close", "What is your return policy?", "Call us", "Open a ticket", "Chat with an agent") }
        assertTrue(shadowOf(page()).lastLoadDataWithBaseURL.data.contains("Refunds go back to the card"))
        click(R.id.close_view)
        waitFor { openArticle() == null }

        // a link to an article in the page closes it; an unknown article reaches the host as an error
        click(R.id.ce_bubble_readmore_text)
        waitFor { openArticle()?.view != null }
        // The WebViewClient is called directly with an article link, as if the page had been
        // tapped.
        shadowOf(page()).webViewClient.shouldOverrideUrlLoading(page(), "nanoreplinkid://1099")
        // The sample logs the error under the BasicActivity tag, which shows that the host got it.
        waitFor { openArticle() == null && ShadowLog.getLogsForTag("BasicActivity").any { "Article_not_found" in it.msg } }

        // a link in the answer: its article answers in the chat
        val bubble = shown().filterIsInstance<TextView>().first { it.text.contains("reset your password") }
        // The answer's text must be Spanned, or the cast throws; all UrlActionSpans over its whole
        // length are collected.
        val links = (bubble.text as Spanned).let { it.getSpans(0, it.length, UrlActionSpan::class.java) }
        // Clicking the span ending in 1002 asks the bot for that article, whose answer starts with
        // "Open Settings".
        links.first { it.url.endsWith("1002") }.onClick(bubble)
        waitFor { texts().any { it.startsWith("Open Settings") } }
    }

    @Test
    fun typedWordsGetTheServersSuggestionsAndAPickIsSentAsAutocomplete() {
        startSample()
        input().apply { requestFocus(); setText("how do") }
        waitFor { input().adapter.count > 0 }
        // Robolectric leaves the window's visibility GONE, where the view skips showing on new data
        input().showDropDown()
        val suggestions = input().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        // The suggestions must come from the stub exactly and in this order.
        assertEquals(listOf("How do I reset my password", "How long does shipping take", "How much does shipping cost"), suggestions)
        assertTrue(input().isPopupShowing)
        input().onItemClickListener.onItemClick(null, null, 0, 0) // the tap on the first row
        waitFor { texts().any { it.startsWith("Open Settings") } }
        // The sent pick is tagged src=BotAutoComplete in the latest statement request.
        assertTrue(requests.last { "v1/statement" in it }.contains("src=BotAutoComplete"))
    }

    @Test
    fun theAutocompleteScreenReportsTheConversationItCreates() {
        // The model is scoped to the activity, so the fragment added below gets this same
        // instance, with botChat already set.
        val model = ViewModelProviders.of(activity)[BotCompletionViewModel::class.java]
        model.botChat = BotChat(BotAccount("key", "acme", "help").apply { host = server.host })
        val ids = mutableListOf<String>()
        model.onConversationIdUpdate.observe(activity, Observer { ids.add(it) })
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BotAutocompleteFragment()).commitNow()
        waitFor { ids.isNotEmpty() }
        // Exactly one id must be reported, the id of the account's info.
        assertEquals(listOf(model.botChat.account.info.id), ids)
    }

    @Test
    fun autocompleteOffInTheSettingsAsksForNoSuggestions() {
        startChat(ConversationSettings().enableAutocompleteSupport(false))
        input().apply { requestFocus(); setText("how do") }
        send("how do I reset my password")
        waitFor { texts().any { it.startsWith("Open Settings") } }
        // No request URL may contain "autocomplete", and the adapter must be empty or null.
        assertTrue(requests.none { "autocomplete" in it })
        assertEquals(0, input().adapter?.count ?: 0)
    }

    /**
     * Turns feedback on and asks for it right after each answer.
     */
    private fun instantFeedback() = ConversationSettings().apply { feedback.enabled = true; feedback.instantFeedback = true }

    @Test
    fun feedbackIsRecordedAndNegativeFeedbackOffersTheChannels() {
        startChat(instantFeedback())
        send("I forgot my password")
        tap("Yes")
        waitFor { texts().contains("Thank you for your feedback!") }
        // One positive event is recorded for "Yes".
        assertEquals("positive", server.feedbacks.single()["feedbackType"])

        send("how long does shipping take")
        tap("No")
        waitFor { texts().containsAll(listOf("What was wrong with the answer?", "Wrong content", "Call us", "Open a ticket")) }
        assertEquals("negative", server.feedbacks.last()["feedbackType"])
        tap("Call us")
        // "Call us" must both reach the host listener with a phone number and produce a channeling
        // report.
        waitFor { phones.isNotEmpty() && server.channelingReports.isNotEmpty() }
        assertEquals("+1 555 0100", phones.single())
        // Exactly one channeling report, with channelType "5".
        assertEquals("5", server.channelingReports.single()["channelType"])
    }

    @Test
    fun negativeFeedbackCarriesTheReasonThenTheTypedTextInOneEvent() {
        startChat(instantFeedback())
        send("how long does shipping take")
        tap("No")
        tap("Not my question")
        tap("Write to us")
        waitFor { texts().contains("Please type your feedback.") }
        send("The times are wrong")
        waitFor { server.feedbacks.size == 3 }
        // Takes the three events in the order the stub recorded them.
        val (first, reason, text) = server.feedbacks
        assertEquals(listOf("negative", "negative", "negative"), server.feedbacks.map { it["feedbackType"] })
        assertEquals(null, first["feedbackReason"])
        assertEquals("wrongAnswer", reason["feedbackReason"])
        assertEquals("The times are wrong", text["feedbackText"])
        // each step names the event of the one before
        assertEquals(listOf(false, true, true), server.feedbacks.map { it["prevEventId"] != null })
        // The reason event and the text event each point to a different earlier event.
        assertNotEquals(reason["prevEventId"], text["prevEventId"])
        // the typed text is feedback, not a question for the bot
        assertTrue(server.statements.none { it == "The times are wrong" })
    }

    @Test
    fun timedFeedbackAsksAfterTheConfiguredTime() {
        // Instant feedback is off and the timeout is 1, so no Yes button follows the answer.
        startChat(ConversationSettings().feedbackTimeout(1).apply { feedback.enabled = true; feedback.instantFeedback = false })
        send("how long does shipping take")
        waitFor { texts().any { it.startsWith("Shipping takes") } }
        assertTrue(texts().none { it == "Yes" })
        // The timed prompt appears only after the configured time has passed.
        waitFor { texts().contains("Did this conversation help you?") }
    }

    @Test
    fun ticketChannelOpensTheFormAndChatChannelStartsAHandover() {
        startChat()
        send("contact support")
        tap("Open a ticket")
        waitFor { activity.supportFragmentManager.fragments.any { it is WebViewFragment } }
        val form = shown().filterIsInstance<WebView>().single()
        // The form page is loaded with the knowledge base, the form name and the article id in its
        // URL.
        assertTrue(shadowOf(form).lastLoadedUrl.contains("api/channeling/v1/form?kb=help&form=support&articleId=1003"))
        // Back closes the form page so the same question can be asked again.
        activity.onBackPressed()
        send("contact support")
        tap("Chat with an agent")
        waitFor { handovers.isNotEmpty() }
        // The handover account given to the provider must carry the expected apiKey.
        assertEquals("1001:2001:visitor-key-1001:s1", handovers.single().apiKey)
        waitFor { server.channelingReports.size == 2 }
        // The ticket report comes first, then the chat report.
        assertEquals(listOf("1", "3"), server.channelingReports.map { it["channelType"] })
    }
}
