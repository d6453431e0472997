/*
 * Runs one chat session end to end through ChatController against a bot stub and a live-chat stub,
 * and checks what the host hears and how it steers the session. The listener, account provider and
 * notification subscriber append to the shared states, calls and notified lists. waitFor polls
 * those lists and the view tree under screen. The steps must run in order: the bot answers and a
 * phone option is tapped, then a handover event opens a live chat. An agent joins and sends a
 * link, the host ends the chat and opens a second one, then it terminates and destructs the
 * controller.
 */
package com.welrolix.convesationui.structure.controller

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.garrilio.core.StateEvent
import com.google.gson.Gson
import com.welrolix.convesationui.structure.handlers.AccountInfoProvider
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.ChatChannel
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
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
import stubs.bot.BotServer
import stubs.live.LiveServer
import java.time.Duration
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class HostCallbacksJobTest {

    /**
     * Both stubs start as the test instance is built, so each test method gets its own servers,
     * and stop() shuts them down afterwards.
     */
    private val bot = BotServer().start()
    /**
     * Pointing ApiFactory.hostOverride at the live stub routes live-chat requests to it, and
     * INTERNET is granted on the Robolectric application before any request is made.
     */
    private val live = LiveServer().start().also {
        ApiFactory.hostOverride = it.url
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }
    /**
     * Each state is kept as text, with a Boolean payload appended when the event has one, so a
     * state carrying true is logged as its name joined to true.
     */
    private val states = mutableListOf<String?>()
    /**
     * Ordered log of host callbacks. It is compared as a whole after the handover, so an extra or
     * reordered entry fails the test.
     */
    private val calls = mutableListOf<String>()
    /**
     * Set to the activity's decor view before any helper that defaults to it runs.
     */
    private lateinit var screen: View

    @After
    fun stop() {
        // Reset first so no later code keeps sending live requests to the stopped stub.
        ApiFactory.hostOverride = null
        live.stop()
        bot.stop()
    }

    /**
     * Polls every 10 ms, and on failure the message shows the states and calls gathered so far.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(10), { "states $states calls $calls" }, condition = condition)

    /**
     * Flattens the tree depth first, each parent before its children.
     */
    private fun views(view: View = screen): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Only TextViews that are shown count, and the text is matched as a substring.
     */
    private fun shows(text: String) = views().any { it is TextView && it.isShown && it.text.contains(text) }
    /**
     * Takes the last shown TextView whose whole text matches, which is the newest one in tree
     * order. It clicks that view, or its parent when the label has no click listener.
     */
    private fun tap(text: String) = views().filterIsInstance<TextView>().last { it.isShown && it.text.toString() == text }
        .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    @Test
    fun hostHearsTheChatAndControlsItsLifecycle() {
        val listener = object : ChatEventListener {
            override fun onChatStateChanged(stateEvent: StateEvent) { states += "${stateEvent.state}" + (stateEvent.data as? Boolean ?: "") }
            override fun onPhoneNumberSelected(phoneNumber: String) { calls += "phone $phoneNumber" }
            override fun onUrlLinkSelected(url: String) { calls += "url $url" }
            override fun onError(error: NRError) { calls += "error ${error.errorCode}" }
        }
        val accounts = object : AccountInfoProvider {
            // Logs the account's runtime class and completes with the same account, so the chat
            // goes on with the account it asked about.
            override fun provide(params: AccountInfo, responseData: Completion<AccountInfo>) {
                calls += "provide ${params::class.simpleName}"; responseData.onComplete(params)
            }
            override fun update(account: AccountInfo) { calls += "update ${account::class.simpleName}" }
        }
        val notified = mutableListOf<String>()
        val subscriber = object : Notifiable {
            // Only the notification name is kept, which is enough to wait for a given one.
            override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) { notified += notification.notification }
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        screen = activity.window.decorView
        var loaded: Fragment? = null
        // The fragment comes back asynchronously through ChatLoadedListener and is attached only
        // once waitFor sees it.
        val controller = ChatController.Builder(activity).chatEventListener(listener).accountProvider(accounts)
            .build(BotAccount("key", "acme", "help").apply { host = bot.host }, object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
            })
        waitFor { loaded != null }
        // commitNow attaches the fragment at once, so its views are in the tree before the next
        // wait.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { shows("I am the help bot") && shows("Which plans do you offer?") }
        // The bot account is provided before any other callback is logged.
        assertEquals("provide BotAccount", calls.first())
        assertTrue(states.containsAll(listOf("chat_window_loaded", "started")))

        views().filterIsInstance<EditText>().single().setText("contact support")
        // Clicking altSend posts the typed text to the bot stub, whose answer offers the Call us
        // option.
        views().filterIsInstance<SendView>().single().altSend.performClick()
        waitFor { shows("Call us") }
        tap("Call us")
        // The tap must reach the host through onPhoneNumberSelected with the number from the
        // stub's answer.
        waitFor { "phone +1 555 0100" in calls }

        // Subscribing before the handover means the queue position notice sent while waiting for
        // an agent is caught.
        controller.subscribeNotifications(subscriber, "queue_position")
        // the kb's live channel names an account the live replacement lacks: hand over to one it holds
        val handover = Event("chat", Gson().fromJson("""{"chatProvider":"BoldChat","apiKey":"1002:2002:visitor-key-1002"}""", ChatChannel::class.java))
        controller.handleEvent("chat", handover)
        waitFor { live.chats.isNotEmpty() && "queue_position" in notified }
        // Each account is provided and then updated, and the phone tap falls between the bot
        // account and the live account. This shows the handover went through the provider again.
        assertEquals(listOf("provide BotAccount", "update BotAccount", "phone +1 555 0100", "provide BoldAccount", "update BoldAccount"), calls)
        assertTrue(states.containsAll(listOf("preparing", "in_queue")))
        // Exactly one live chat exists on the stub now.
        val chatId = live.chats.keys.single()
        live.accept(chatId, "Dana")
        // The agent's HTML shows with its tags gone, and the anchor becomes a ClickableSpan on the
        // bubble.
        live.send(chatId, """see <a href="https://help.test/orders">your orders</a>""")
        waitFor { shows("see your orders") }
        val link = views().filterIsInstance<TextView>().last { it.text.contains("see your orders") }
        (link.text as android.text.Spanned).let { it.getSpans(0, it.length, android.text.style.ClickableSpan::class.java) }.single().onClick(link)
        waitFor { "url https://help.test/orders" in calls }
        // A pause and resume before ending must leave the controller able to end the live chat.
        controller.onPause(); controller.onResume()
        // the host ends the live chat as the visitor would, and the bot is back
        controller.endChat(false)
        // All three must hold: the stub records the visitor as the one who ended, the ended state
        // arrives, and the scope is the bot again.
        waitFor { live.chats.getValue(chatId).endedReason == "Visitor" && "ended" in states && controller.scope == StatementScope.NanoBotScope }
        // The bot conversation still counts as open after the live one ends.
        assertTrue(controller.hasOpenChats())

        // a second live chat on the bot: terminate ends both
        controller.handleEvent("chat", handover)
        // The second handover opens a second live chat and brings in_queue a second time.
        waitFor { live.chats.size == 2 && states.count { it == "in_queue" } == 2 }
        controller.terminateChat()
        // This is checked at once with no wait: terminateChat leaves no open chats, while the stub
        // learns of both ends later.
        assertFalse(controller.hasOpenChats())
        waitFor { live.chats.values.all { it.endedReason != null } }
        controller.destruct()
        assertTrue(controller.wasDestructed && "chat_window_detached" in states)
        // Once destructed, startChat throws with this exact message.
        assertEquals("ChatController was destructed", runCatching { controller.startChat(BotAccount("key", "acme", "help")) }.exceptionOrNull()?.message)
    }
}
