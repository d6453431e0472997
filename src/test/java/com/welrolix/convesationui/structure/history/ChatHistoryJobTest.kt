/*
 * Checks that chat elements flow to a host-side ChatElementListener and come back as history
 * pages. HostStore keeps received elements in order, answers fetches newest first and records each
 * fetch offset. The first test sends a question through a live screen, then recreates the activity
 * and restores the chat into a new fragment that reads from the store. The second test drives
 * ChatHistoryHandler over a preset store to show how page sizes and offsets add up.
 */
package com.welrolix.convesationui.structure.history

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welrolix.convesationui.fragments.NRConversationFragment
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.bot.BotAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.bot.BotServer
import java.time.Duration
import testing.waitUntil

/** The host's store: keeps what it is given and serves it back in pages of [block], newest first. */
class HostStore(private val block: Int = 5) : ChatElementListener {
    /**
     * Oldest first, in the order the SDK delivered them.
     */
    val items = mutableListOf<StorableChatElement>()
    /**
     * Each from offset asked for, in call order.
     */
    val fetches = mutableListOf<Int>()
    var updates = 0
    override fun onReceive(item: StorableChatElement) { items.add(item) }
    /**
     * Replaces in place so positions and later page offsets do not move, and the counter shows
     * that updates came.
     */
    override fun onUpdate(id: String, item: StorableChatElement) { updates++; items.replaceAll { if (it.id == id) item else it } }
    override fun onRemove(id: String) { items.removeAll { it.id == id } }
    /**
     * Offsets count back from the newest. With 7 items and block 2, from 0 gives end 7 and items 5
     * to 6, from 2 gives items 3 to 4, and from 7 or more gives an empty page.
     */
    override fun onFetch(from: Int, direction: Int, callback: HistoryCallback?) {
        fetches += from
        val end = (items.size - from).coerceAtLeast(0)
        // Both bounds are clamped at zero, so a short last page holds what is left, and a null
        // callback receives nothing.
        callback?.onReady(from, direction, items.subList((end - block).coerceAtLeast(0), end).toList())
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatHistoryJobTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Polls every 10 ms until the condition holds.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(10), condition = condition)

    /**
     * Collects every view of the type at or under the given one, depth first. A null view yields
     * an empty list.
     */
    private fun <T> views(view: View?, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    private fun texts(view: View?) = views(view, TextView::class.java).map { it.text.toString() }

    @Test
    fun elementsReachTheHostAndTheRecreatedScreenShowsThemAgain() {
        val store = HostStore()
        var loaded: Fragment? = null
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val controller = ChatController.Builder(activity).chatElementListener(store)
            .build(BotAccount("key", "acme", "help").apply { host = server.host }, object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
            })
        waitFor { loaded != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts(loaded!!.view).contains("Popular questions") }
        views(loaded!!.view, EditText::class.java).first().setText("I forgot my password")
        views(loaded!!.view, SendView::class.java).first().altSend.performClick()
        waitFor { texts(loaded!!.view).any { it.startsWith("Open Settings, choose Account") } }
        // The answer also reaches the store, and onUpdate ran at least once.
        waitFor { store.items.any { it.text.startsWith("Open Settings") } }
        assertTrue(store.updates > 0)

        // the screen is recreated: a new activity and fragment, and the host restores the chat into it
        activity.finish()
        loaded = null
        val again = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // restoreChat hands a fresh fragment to the controller, and the loaded listener set at
        // build time receives it again, which is why loaded is cleared first.
        controller.restoreChat(NRConversationFragment.newInstance())
        waitFor { loaded != null }
        again.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts(loaded!!.view).any { it.startsWith("Open Settings, choose Account") } }
        // These are the exact offsets the store saw across both screens.
        assertEquals(listOf(0, 0, 4), store.fetches)
        // Scrolling to the top must bring the oldest stored element, the bot's greeting, back on
        // screen.
        views(loaded!!.view, RecyclerView::class.java).first().scrollToPosition(0)
        waitFor { texts(loaded!!.view).any { it.contains("I am the help bot") } }
    }

    @Test
    fun theFirstLoadGathersPagesUpToTheBlockSizeAndLaterLoadsTakeOnePage() {
        // Seven items, q0 to q6, served in pages of 2.
        val store = HostStore(2).apply { repeat(7) { items.add(LocalChatElement("q$it")) } }
        // firstLoadAmount 3 makes the first load keep fetching until it has at least 3 items.
        val history = ChatHistoryHandler(store).apply { firstLoadAmount = 3 }
        val pages = mutableListOf<List<String>>()
        val page = object : HistoryCompletion {
            override fun onComplete(result: List<ChatElement>) { pages += result.map { (it as StorableChatElement).text } }
        }
        // From 0 it fetches at 0 and 2, gathering q5 and q6, then q3 and q4, joined oldest first
        // for 4 items. Then from 4 it gets q1 and q2, from 6 only q0, and from 7 an empty page.
        listOf(0, 4, 6, 7).forEach { history.loadChatHistory(it, HistoryFetching.Older, page) }
        assertEquals(listOf(0, 2, 4, 6, 7), store.fetches)
        assertEquals(listOf(listOf("q3", "q4", "q5", "q6"), listOf("q1", "q2"), listOf("q0"), emptyList()), pages)
    }
}
