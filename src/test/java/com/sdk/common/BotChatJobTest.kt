/*
 * Drives a whole bot conversation in BasicActivity against BotServer by working on the window's
 * view tree: it taps visible texts, types into the one EditText and clicks SendView's altSend,
 * then waits with waitUntil until the expected text is shown. The extras ORDER_NUMBER and getName
 * reach the bot, whose answers repeat them. Finally it checks the server's statements and events:
 * taps went as postbacks, a blank message was not sent, and the usage events were counted.
 */
package com.sdk.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.StatusView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer
import java.time.Duration
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class BotChatJobTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Assigned first thing in the test; views() defaults to it, so no helper can run before it is
     * set.
     */
    private lateinit var screen: View

    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(100), { texts().toString() }, condition = condition)

    /**
     * Lists the view and its whole subtree in pre-order, so later entries are deeper or further
     * down the layout.
     */
    private fun views(view: View = screen): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /**
     * isShown filters out views that are hidden or inside a hidden parent.
     */
    private fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun shows(text: String) = texts().any { it.contains(text) }

    /** The newest bubble's text. */
    private fun last() = views().filter { it.isShown && it.id == R.id.ce_bubble_content_text_view }.map { (it as TextView).text.toString() }.lastOrNull() ?: ""

    /**
     * Picks the last matching label so that when older messages show the same button, the newest
     * one is tapped; zero-size views are left out because they have not been laid out, and last
     * throws if nothing matches.
     */
    private fun tap(text: String) = views().filterIsInstance<TextView>().last { it.isShown && it.text.toString() == text && it.width > 0 && it.height > 0 }.performClick()

    private fun send(text: String) {
        views().filterIsInstance<EditText>().single().setText(text)
        // Lets work posted by the text change run before the send click reads the input.
        shadowOf(Looper.getMainLooper()).idle()
        views().filterIsInstance<SendView>().single().altSend.performClick()
    }

    @Test
    fun userChatsWithTheBotInTheSampleApp() {
        val intent = Intent(RuntimeEnvironment.getApplication(), BasicActivity::class.java)
            .putExtra("apiKey", "key").putExtra("account", "acme").putExtra("kb", "help").putExtra("host", server.host)
            .putExtra("ORDER_NUMBER", "A-77").putExtra("getName", "Dana")
        screen = Robolectric.buildActivity(BasicActivity::class.java, intent).setup().get().window.decorView
        waitFor { shows("I am the help bot") }
        waitFor { shows("Popular questions") && shows("Which plans do you offer?") }

        tap("Which plans do you offer?")
        waitFor { shows("Free, one user") }
        tap("Basic")
        waitFor { last().startsWith("Open Settings") }
        tap("Still stuck")
        waitFor { last().contains("reach us in one of these ways") && shows("Open a ticket") }

        send("I forgot my password")
        waitFor { last().startsWith("Open Settings") }
        // the outgoing bubble shows its delivery status icon and its time
        val outgoing = views().first { it.id == R.id.chat_element_bubble_view && views(it).any { v -> (v as? TextView)?.text.toString() == "I forgot my password" } }
        val status = views(outgoing).filterIsInstance<StatusView>().single { it.isShown }.compoundDrawables.filterNotNull().single()
        assertEquals(R.drawable.status_ok, shadowOf(status).createdFromResId)
        // The time shows as two-digit hours and minutes with AM or PM, a 12-hour format.
        assertTrue(views(outgoing).filterIsInstance<TextView>().single { it.id == R.id.statusbar_timestamp }.text.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        tap("Contact support")
        waitFor { last().contains("reach us in one") }

        send("shipping")
        waitFor { shows("How much does shipping cost?") }
        tap("How much does shipping cost?")
        waitFor { shows("Shipping is free for orders over 50.") }

        send("where is my order")
        waitFor { shows("Order A-77 is on its way") }
        send("what is my name")
        waitFor { shows("Your name is Dana.") }
        val posted = server.statements.size
        send("   ")
        // Advances the main looper by a second; the statement count must stay the same, as a blank
        // message is not posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(posted, server.statements.size)
        send("xyzzy")
        waitFor { shows("Sorry, I have no answer to that yet.") }
        // taps went as postbacks, not as typed statements
        assertTrue(server.statements.none { it in listOf("Still stuck", "Contact support", "Basic") })
        // usage events of these steps reached the server
        assertEquals("KEY - First Query to Bot Sent", server.events.first()["eventName"])
        // eventParams is a JSON string, checked only for the from field being faq.
        assertTrue(server.events.first()["eventParams"]!!.contains("\"from\":\"faq\""))
        // Ten matches the five non-blank messages sent plus the five taps.
        assertEquals(10, server.events.count { it["eventName"] == "MESSAGE - Bot Query" })
    }
}
