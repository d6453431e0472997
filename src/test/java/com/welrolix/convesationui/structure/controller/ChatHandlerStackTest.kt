/*
 * Stacks a host-supplied ChatHandler on a bot chat through ChatController and checks how the
 * controller moves between the two. HostChat writes each lifecycle call and each network state
 * event it receives into a shared log, and the test compares that log with one exact sequence at
 * the end. A "chat" event carrying a CUSTOM ChatChannel pushes the host chat, its "ended" state
 * event gives the scope back to the bot, and terminateChat closes everything. network fakes
 * connectivity changes through the shadowed ConnectivityManager and a broadcast.
 */
package com.welrolix.convesationui.structure.controller

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.structure.handlers.ChatHandler
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.ChatChannel
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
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
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.bot.BotServer

@RunWith(RobolectricTestRunner::class)
class ChatHandlerStackTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    /** The host's own chat (a "CUSTOM" chat channel), stacked on the bot chat. */
    private class HostChat(val log: MutableList<String>) : ChatHandler {
        var events: EventListener? = null
        override fun setListener(listener: EventListener?) { events = listener }
        override fun startChat(accountInfo: com.welrolix.nanoengine.AccountInfo?) { log += "start" }
        override fun endChat(forceClose: Boolean) { log += "end $forceClose" }
        override fun onResume() { log += "resume" }
        override fun onPause() { log += "pause" }
        override fun destruct() { log += "destruct" }
        override fun handleEvent(name: String, event: Event) {
            // Only StateEvents whose state is "network_connection" are logged, together with their
            // data.
            if ((event as? StateEvent)?.state == "network_connection") log += "network ${event.data}"
        }
        override fun isEnabled(featureName: String) = false
        override val isActive = true
        override val isLiveChat = true
        override val scope = StatementScope.HandoverScope
    }

    /**
     * Sets a Wi-Fi active network that is either connected or disconnected, broadcasts
     * CONNECTIVITY_ACTION, and idles the main looper so receivers run before the method returns.
     */
    private fun network(connected: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anEndedTopChatGivesBackTheBotAndTerminateEndsThemAll() {
        val log = mutableListOf<String>()
        val host = HostChat(log)
        val errors = mutableListOf<NRError>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val controller = ChatController.Builder(activity).chatHandoverHandler(host)
            .chatEventListener(object : ChatEventListener { override fun onError(error: NRError) { errors += error } })
            .build(BotAccount("key", "acme", "help").apply { this.host = server.host }, object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) {
                    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, result.fragment).commitNow()
                }
            })
        // Polls for up to 10 seconds until onComplete has added the fragment.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.supportFragmentManager.fragments.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        val handover = Event("chat", ChatChannel().apply { chatProvider = "CUSTOM" })
        controller.handleEvent("chat", handover)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StatementScope.HandoverScope, controller.scope)
        // The three changes must reach the stacked chat as three log entries in the same order.
        network(true); network(false); network(true)

        // endChat(true) logs "end true". The simulated "ended" event then brings back the bot
        // scope, while the bot chat stays open.
        controller.endChat(true)
        host.events!!.handleEvent("state", StateEvent("ended", StatementScope.HandoverScope))
        assertEquals(StatementScope.NanoBotScope, controller.scope)
        assertTrue(controller.hasOpenChats())

        controller.handleEvent("chat", handover)
        shadowOf(Looper.getMainLooper()).idle()
        // After the second handover logs "start", terminateChat logs "pause" and then "end true",
        // and no chat is left open.
        controller.terminateChat()
        assertFalse(controller.hasOpenChats())
        assertEquals(listOf("start", "network true", "network false", "network true", "end true", "destruct", "start", "pause", "end true"), log)
        assertTrue(errors.isEmpty())
    }
}
