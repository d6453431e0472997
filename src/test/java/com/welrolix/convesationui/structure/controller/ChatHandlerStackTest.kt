package com.welrolix.convesationui.structure.controller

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
import org.robolectric.Shadows.shadowOf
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
        override fun handleEvent(name: String, event: Event) {}
        override fun isEnabled(featureName: String) = false
        override val isActive = true
        override val isLiveChat = true
        override val scope = StatementScope.HandoverScope
    }

    @Test
    fun anEndedTopChatGivesBackTheBotAndTerminateEndsThemAll() {
        val log = mutableListOf<String>()
        val host = HostChat(log)
        val errors = mutableListOf<NRError>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val controller = ChatController.Builder(activity).chatHandoverHandler(host)
            .chatEventListener(object : ChatEventListener { override fun onError(error: NRError) { errors += error } })
            .build(BotAccount("key", "acme", "help").apply { this.host = server.host })
        val handover = Event("chat", ChatChannel().apply { chatProvider = "CUSTOM" })
        controller.handleEvent("chat", handover)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StatementScope.HandoverScope, controller.scope)

        controller.endChat(true)
        host.events!!.handleEvent("state", StateEvent("ended", StatementScope.HandoverScope))
        assertEquals(StatementScope.NanoBotScope, controller.scope)
        assertTrue(controller.hasOpenChats())

        controller.handleEvent("chat", handover)
        shadowOf(Looper.getMainLooper()).idle()
        controller.terminateChat()
        assertFalse(controller.hasOpenChats())
        assertEquals(listOf("end true", "destruct", "pause", "end true"), log)
        assertTrue(errors.isEmpty())
    }
}
