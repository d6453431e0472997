/*
 * Runs live chat with an agent, the bot's handover to an agent or to a host handler, and
 * availability checks against stub live and bot servers under Robolectric. ApiFactory.hostOverride
 * points the SDK at the live server while each test runs. The host listener collects states and
 * errors, and the sample app's log gives the states the app itself saw. Screens are read as
 * visible texts, content descriptions and form field hints, and both failure messages and
 * assertions use that list.
 */
package com.welrolix.convesationui.bold

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.google.android.material.textfield.TextInputLayout
import com.sdk.common.BasicActivity
import com.welrolix.convesationui.R
import com.garrilio.core.StateEvent
import com.garrilio.core.UnavailableEvent
import com.garrilio.core.UnavailableReason
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.structure.HandoverAccount
import com.welrolix.convesationui.structure.controller.ChatAvailability
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.structure.handlers.ChatHandler
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.bot.BotServer
import stubs.live.LiveServer
import testing.waitUntil

/** Live chat, handover from the bot and availability: through the sample app's screen, or ChatController where the host's part is tested. */
@RunWith(RobolectricTestRunner::class)
class LiveChatJobTest {

    /**
     * Live-chat key used by the sample app, the availability checks and the post-chat tests.
     */
    private val key = "1001:2001:visitor-key-1001:s1"
    /**
     * Started at construction. The API host points at it, and INTERNET is granted to the
     * application.
     */
    private val live = LiveServer().start().also {
        ApiFactory.hostOverride = it.url
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }
    /**
     * Set only by showBot(), and stopped in stop() when present.
     */
    private var bot: BotServer? = null
    /**
     * Every state event in arrival order. states maps them to their names for conditions and
     * failure messages.
     */
    private val events = mutableListOf<StateEvent>()
    private val states get() = events.map { it.state }
    private val errors = mutableListOf<NRError>()
    private val host = object : ChatEventListener {
        override fun onChatStateChanged(stateEvent: StateEvent) { events += stateEvent }
        override fun onError(error: NRError) { errors += error }
    }
    private var controller: ChatController? = null
    private var activity: FragmentActivity? = null

    @After
    fun stop() {
        controller?.destruct()
        ApiFactory.hostOverride = null
        live.stop()
        bot?.stop()
    }

    /**
     * The failure message gives the listener's states, the app's logged states, the errors and the
     * visible screen texts.
     */
    private fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) = waitUntil(null, { "$what; states $states ${appStates()}, errors $errors, screen ${screen()}" }, seconds = seconds, condition = condition)

    /**
     * Views that are not VISIBLE are left out together with their whole subtree, so hidden screens
     * do not match.
     */
    private fun views(view: View?): List<View> = if (view == null || view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Texts, descriptions and form field labels on screen. */
    private fun screen(): List<String> = views(activity?.window?.decorView).flatMap {
        // Form fields show up through their TextInputLayout hints, which is how labels such as "*
        // Name" or "* Email" are found.
        when (it) {
            is TextView -> listOfNotNull(it.text.toString(), it.contentDescription?.toString())
            is TextInputLayout -> listOfNotNull(it.hint?.toString())
            else -> emptyList()
        }
    }

    /** Taps the view of some size showing that text, or the control holding it. */
    private fun click(text: String) = views(activity!!.window.decorView).filterIsInstance<TextView>().single { it.text == text && it.width > 0 && it.height > 0 }
        .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    /**
     * The looper is idled between setting the text and tapping send, so work posted by the text
     * change runs before the send.
     */
    private fun type(text: String) {
        views(activity!!.window.decorView).filterIsInstance<EditText>().single().setText(text)
        shadowOf(Looper.getMainLooper()).idle()
        views(activity!!.window.decorView).filterIsInstance<SendView>().single().altSend.performClick()
    }

    /**
     * Builds the chat through ChatController in a bare FragmentActivity. The options are applied
     * to the builder before build().
     */
    private fun show(account: AccountInfo, options: ChatController.Builder.() -> Unit = {}) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var loaded: Fragment? = null
        controller = ChatController.Builder(activity).chatEventListener(host).apply(options).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor("loaded") { loaded != null }
        // commitNow attaches the fragment synchronously, before the activity becomes the one the
        // helpers read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        this.activity = activity
    }

    /** The sample app, started for the key (and bot) its Intent names. */
    private fun start(apiKey: String, host: String, bot: String? = null) {
        val intent = Intent(RuntimeEnvironment.getApplication(), BasicActivity::class.java).putExtra("apiKey", apiKey).putExtra("host", host)
        // The account and kb extras are added only when a bot knowledge base is named.
        bot?.let { intent.putExtra("account", "acme").putExtra("kb", it) }
        activity = Robolectric.buildActivity(BasicActivity::class.java, intent).setup().get()
        controller = (activity as BasicActivity).chatController
    }

    /** The states the sample app heard, from its log. */
    private fun appStates() = ShadowLog.getLogsForTag("BasicActivity").map { it.msg.removePrefix("state: ") }

    /**
     * Waits for the pre-chat form's name field, fills it with "Sam" and submits.
     */
    private fun fillPreChat() {
        waitFor("pre-chat form") { screen().contains("* Name") }
        activity!!.findViewById<EditText>(R.id.bc_form_text_field)!!.setText("Sam")
        activity!!.findViewById<View>(R.id.form_submit_button)!!.performClick()
    }

    /**
     * Starts a bot server for the given knowledge base. Without options the chat opens through the
     * sample app, and with options through show() with those builder options. Asking "contact
     * support" then brings up the channel list.
     */
    private fun showBot(kb: String = "stubs/bot/kb.json", options: (ChatController.Builder.() -> Unit)? = null) {
        bot = BotServer(kb).start()
        if (options == null) start("key", bot!!.host, "help") else show(BotAccount("key", "acme", "help").apply { host = bot!!.host }, options)
        waitFor("welcome") { screen().any { it.contains("I am the help bot") } }
        type("contact support")
        waitFor("channels") { screen().contains("Chat with an agent") }
    }

    @Test
    fun liveChatWithAnAgentOnScreen() {
        start(key, live.url)
        fillPreChat()
        waitFor("queue") { screen().contains("Your place in line 1") }
        val chatId = live.chats.keys.single()
        live.accept(chatId, "Dana")
        // Acceptance must show on screen (agent name and notice) and be the last state the sample
        // app logged.
        waitFor("accepted") { screen().containsAll(listOf("Dana", "An agent is with you")) && appStates().last() == "accepted" }

        type("my order is late")
        waitFor("sent") { live.chats.getValue(chatId).messages.any { it.text == "my order is late" } }
        live.typing(chatId, true)
        // The server's typing signal shows the indicator, and the next agent message must replace
        // it.
        waitFor("typing") { screen().contains("Agent is typing…") }
        live.send(chatId, "let me check")
        waitFor("agent message") { screen().contains("let me check") && !screen().contains("Agent is typing…") }

        click("End chat")
        // Ending from the visitor side records reason "Visitor" and opens the rating form.
        waitFor("ended") { live.chats.getValue(chatId).endedReason == "Visitor" && screen().contains("Rate the chat") }
        click("Done")
        // Done sends the post-chat form to the server, and the app's last logged state becomes
        // "ended".
        waitFor("post-chat sent") { "postChat" in live.chats.getValue(chatId).forms && appStates().last() == "ended" }
    }

    @Test
    fun stopWaitingInTheQueueEndsTheChat() {
        start(key, live.url)
        fillPreChat()
        waitFor("queue") { screen().containsAll(listOf("Your place in line 1", "Stop waiting")) }
        click("Stop waiting")
        // Leaving the queue ends the chat as the visitor, and the app's last state becomes
        // Unavailable with the email form on screen.
        waitFor("ended") { live.chats.values.single().endedReason == "Visitor" && appStates().last() == "Unavailable" && screen().contains("* Email") }
    }

    @Test
    fun botHandsOverToTheAgentAndGoesOnWhenTheAgentEnds() {
        showBot()
        click("Chat with an agent")
        fillPreChat()
        // The handover is complete once the server has a chat and the controller reports live
        // chat.
        waitFor("live chat") { live.chats.isNotEmpty() && controller!!.isLiveChat }
        val chat = live.chats.values.single()
        // the bot transcript is the agent's first message from the visitor
        waitFor("transcript") { chat.messages.any { it.text.contains("I am the help bot") } }
        live.accept(chat.id, "Dana")
        waitFor("accepted") { screen().contains("Dana") }
        live.end(chat.id)
        waitFor("agent ended") { screen().contains("Rate the chat") }
        click("Done")
        // After the agent ends the chat and the rating is done, the controller is no longer in
        // live chat, and the bot answers again.
        waitFor("back to the bot") { !controller!!.isLiveChat }
        type("plans")
        waitFor("bot answers") { screen().contains("We offer three plans.") }
    }

    @Test
    fun customChannelGoesToTheHostsHandlerAndOnlyItsOwnEndPopsIt() {
        // A temporary copy of the knowledge base whose "BoldChat" channel is renamed "CUSTOM", so
        // choosing it goes to the host's handler.
        val kb = File.createTempFile("kb-custom", ".json").apply {
            deleteOnExit()
            writeText(File("stubs/bot/kb.json").readText().replace("\"BoldChat\"", "\"CUSTOM\""))
        }
        var started: AccountInfo? = null
        var events: EventListener? = null
        // A host handler that records the account it was started with and the listener the chat
        // gives it. Its scope is HandoverScope.
        val custom = object : ChatHandler {
            override fun startChat(accountInfo: AccountInfo?) { started = accountInfo }
            override fun setListener(listener: EventListener?) { events = listener }
            override fun handleEvent(name: String, event: Event) {}
            override fun onResume() {}
            override fun onPause() {}
            override fun isEnabled(featureName: String) = true
            override val isActive = true
            override val isLiveChat = true
            override val scope = StatementScope.HandoverScope
        }
        // The handler is registered through the builder, so this test opens the chat with show()
        // rather than the sample app.
        showBot(kb.path) { chatHandoverHandler(custom) }
        click("Chat with an agent")
        // The handler is started with a HandoverAccount, and its live-chat flag puts the
        // controller into live chat.
        waitFor("handed over") { started is HandoverAccount && controller!!.isLiveChat }
        // an end of another scope leaves the top handler in place
        events!!.handleEvent("state", StateEvent("ended", StatementScope.NanoBotScope))
        // An ended state from NanoBotScope does not pop the handler, while one from HandoverScope
        // does.
        assertTrue(controller!!.isLiveChat)
        events!!.handleEvent("state", StateEvent("ended", StatementScope.HandoverScope))
        assertFalse(controller!!.isLiveChat)
        type("plans")
        waitFor("bot answers") { screen().contains("We offer three plans.") }
    }

    @Test
    fun unansweredChatEndsInTheUnavailableFormWithTheLiveChatStillOnTop() {
        // Pre-chat is skipped, so the chat goes straight to waiting for an agent who never
        // answers.
        show(BoldAccount("1002:2002:visitor-key-1002").apply { skipPrechat() })
        // one second to answer; the wait is checked every five seconds
        waitFor("answer timeout", 15) { states.lastOrNull() == "Unavailable" && screen().contains("* Email") }
        val unavailable = events.last() as UnavailableEvent
        // The reason is answerTimeout, and the unavailable form follows.
        assertEquals(UnavailableReason.answerTimeout.name to true, unavailable.unavailableReason to unavailable.isFollowedByForm)
        // The live chat stays on top after the timeout.
        assertTrue(controller!!.isLiveChat)
    }

    @Test
    fun availabilityAndDepartmentsFromTheServer() {
        val answers = mutableMapOf<String, Any?>()
        val callback = object : ChatAvailability.Callback {
            override fun onComplete(result: ChatAvailability.AvailabilityResult) {
                // Answers are keyed "apiKey/departmentId" and hold the reason when one is given,
                // otherwise the availability flag.
                answers["${result.apiKey}/${result.departmentId}"] = result.reason ?: result.isAvailable
            }
        }
        // The call without a department is expected under department 0 in the answers map.
        ChatAvailability.checkAvailability(BoldAccount(key), callback = callback)
        ChatAvailability.checkAvailability(BoldAccount(key), 12, callback)
        ChatAvailability.checkAvailability(BotAccount("key", "acme", "help"), callback = callback)
        ChatAvailability.availableDepartments(BoldAccount(key), object : ChatAvailability.DepartmentsCallback {
            override fun onComplete(result: ChatAvailability.DepartmentsResult) { answers["departments"] = result.data?.map { it.name } }
        })
        // Waits for the three availability answers plus the departments answer.
        waitFor("availability") { answers.size == 4 }
        // The key is available in department 0 and has no operators in department 12. The bot
        // account counts as available, and the only department is Sales.
        assertEquals(mapOf("$key/0" to true, "$key/12" to UnavailableReason.NoOperators, "key/0" to true,
            "departments" to listOf("Sales")), answers)
    }

    @Test
    fun malformedKeyEndsInTheUnavailableStateWithTheStartError() {
        // A key that does not parse ends in Unavailable with reason Error and the session-creation
        // message as its data.
        show(BoldAccount("not-a-key"))
        waitFor("unavailable") { states.lastOrNull() == "Unavailable" }
        val unavailable = events.last() as UnavailableEvent
        assertEquals(UnavailableReason.Error.name, unavailable.unavailableReason)
        assertEquals("Failed to create chat session, check provided apiKey.", unavailable.data)
    }
}
