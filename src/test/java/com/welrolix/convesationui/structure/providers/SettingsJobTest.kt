/*
 * Checks how ConversationSettings and a ChatUIProvider given to ChatController.Builder shape the
 * chat screen. start builds the controller against the bot stub, attaches the loaded fragment and
 * waits for the greeting. ask sends a question and waits for its answer, and both read the view
 * tree under screen. The assertions look only at views that are shown.
 */
package com.welrolix.convesationui.structure.providers

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer
import java.time.Duration
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    private val server = BotServer().start()
    /**
     * Set by start, and views and texts walk from it.
     */
    private lateinit var screen: View

    @After
    fun stop() = server.stop()

    /**
     * Polls every 10 ms, and a failure report lists the texts on screen.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(10), { texts().toString() }, condition = condition)

    private fun views(view: View = screen): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Texts of the TextViews that are shown, in tree order.
     */
    private fun texts() = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * look builds the UI provider from the new activity, and the default is a plain
     * ChatUIProvider.
     */
    private fun start(settings: ConversationSettings, look: (FragmentActivity) -> ChatUIProvider = ::ChatUIProvider) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        screen = activity.window.decorView
        var loaded: Fragment? = null
        ChatController.Builder(activity).conversationSettings(settings).chatUIProvider(look(activity))
            .build(BotAccount("key", "acme", "help").apply { host = server.host }, object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
            })
        waitFor { loaded != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        // Both the greeting and the Popular questions label must be visible before a test goes on.
        waitFor { texts().any { it.contains("I am the help bot") } && texts().contains("Popular questions") }
    }

    private fun ask(question: String, answer: String) {
        views().filterIsInstance<EditText>().single().setText(question)
        views().filterIsInstance<SendView>().single().altSend.performClick()
        waitFor { texts().any { it.startsWith(answer) } }
        // Moves the main looper's clock a second on, so work posted to it with a delay runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun settingsAndAnIncomingBubbleOverrideShapeTheScreen() {
        // Timestamps and the date header are both turned off.
        start(ConversationSettings().timestampConfig(false, TimestampStyle.empty()).datestamp(false)) { activity ->
            ChatUIProvider(activity).apply {
                // customize gets each incoming bubble's adapter and returns it with a magenta
                // background.
                chatElementsUIProvider.incomingUIProvider.customize = { adapter, _ -> adapter.apply { setBackground(ColorDrawable(Color.MAGENTA)) } }
            }
        }
        ask("I forgot my password", "Open Settings")

        // no times, no date header, and the host's incoming bubble
        assertTrue(texts().none { it.matches(Regex("\\d\\d:\\d\\d.*")) || it == "Today" })
        // At least one view carries the host's magenta background.
        assertTrue(views().any { (it.background as? ColorDrawable)?.color == Color.MAGENTA })
    }

    @Test
    fun theHostsThresholdOverTheServersKeepsALongAnswerWholeAndFeedbackOffShowsNone() {
        // a host that had instant feedback on turns it off; its timestamp font lies under the bubble's own style
        val settings = ConversationSettings().setReadMoreThreshold(640).timestampConfig(true, TimestampStyle("HH:mm:ss", font = Typeface.MONOSPACE))
            .apply { feedback.enabled = true; feedback.instantFeedback = true }.disableFeedback()
        start(settings)
        ask("what is your return policy", "You can return any item")

        val answer = texts().single { it.startsWith("You can return any item") }
        // The whole answer is shown: it is longer than 400 characters and ends with its last
        // sentence.
        assertTrue(answer, answer.length > 400 && answer.endsWith("arrived faulty."))
        // No read-more view is shown.
        assertTrue(views().none { it.id == R.id.ce_bubble_readmore_text && it.isShown })
        assertTrue(texts().none { it == "Was this answer helpful?" })
        // The shown time uses a two-digit hour and minute with AM or PM, not the seconds pattern
        // from the settings. Its typeface is still the monospace one given there.
        assertTrue(views().any { it is TextView && it.isShown && it.text.matches(Regex("\\d\\d:\\d\\d [AP]M")) && it.typeface == Typeface.MONOSPACE })
    }
}
