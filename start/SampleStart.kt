// The start of the sample host app (README, "Start"): starts the replacement servers of stubs/ on
// loopback, runs com.sdk.common.BasicActivity under Robolectric with an account of the kind given by
// -Dstart.kind (bot, live, async) and plays the steps of -Dstart.steps (";" between them) as a user
// would, through the screen's own views; the agent is played through the replacement's operator API.
// After each step it prints the texts the screen shows; at the end it writes target/start/<kind>.png.
package start

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garrilio.bold.ApiFactory
import com.sdk.common.BasicActivity
import com.welrolix.convesationui.views.SendView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.async.AsyncServer
import stubs.bot.BotServer
import stubs.live.LiveServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SampleStart {

    private val kind = System.getProperty("start.kind", "bot")
    private val steps = System.getProperty("start.steps", "").split(';').filter { it.isNotBlank() }
    private var logsShown = 0
    private lateinit var decor: View

    @Test
    fun start() {
        val bot = BotServer().start()
        // The live chat (also the bot's handover target) and the async chat share the one setting.
        val live = if (kind != "async") LiveServer().start() else null
        val async = if (kind == "async") AsyncServer().start() else null
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val intent = Intent(app, BasicActivity::class.java)
        when (kind) {
            "bot" -> intent.putExtra("apiKey", "key").putExtra("account", "acme").putExtra("kb", "help").putExtra("host", bot.host)
                .putExtra("ORDER_NUMBER", "A-77").putExtra("getName", "Dana") // the host's answers to the bot's entity and info requests
            "live" -> intent.putExtra("apiKey", "1001:2001:visitor-key-1001:s1").putExtra("host", live!!.url)
            "async" -> intent.putExtra("apiKey", "async:app1:123:456:789").putExtra("host", async!!.address)
            else -> error("start.kind is bot, live or async, not $kind")
        }
        try {
            if (kind == "bot") ApiFactory.hostOverride = live!!.url
            val controller = Robolectric.buildActivity(BasicActivity::class.java, intent).setup()
            decor = controller.get().window.decorView
            show("start ($kind)")
            steps.forEach { step ->
                val failure = runCatching { play(step, live, async) }.exceptionOrNull()
                show(step)
                failure?.let { println("  (step failed: ${it.message})") }
            }
            screenshot(File("target/start/$kind.png"))
            controller.pause().stop().destroy()
        } finally {
            bot.stop(); live?.stop(); async?.stop()
        }
    }

    private fun play(step: String, live: LiveServer?, async: AsyncServer?) {
        val (verb, rest) = step.substringBefore(':') to step.substringAfter(':', "")
        when {
            verb == "tap" -> tap(rest)
            verb == "type" -> type(rest)
            verb == "agent" && live != null -> {
                val chatId = live.chats.keys.toList().maxOrNull() ?: error("no live chat yet")
                when {
                    rest == "accept" -> live.accept(chatId)
                    rest.startsWith("say:") -> live.send(chatId, rest.removePrefix("say:"))
                    rest == "typing" -> live.typing(chatId, true)
                    rest == "end" -> live.end(chatId)
                    else -> error("unknown agent step $rest")
                }
            }
            verb == "agent" && async != null -> {
                val sender = async.conversations.values.firstOrNull { it.open }?.senderId ?: error("no open async chat")
                when {
                    rest.startsWith("say:") -> async.answer(sender, rest.removePrefix("say:"))
                    rest == "end" -> async.finish(sender)
                    rest == "drop" -> async.drop(sender)
                    else -> println("  ($rest: the async agent has no such action)")
                }
            }
            else -> send(step)
        }
    }

    /** Types [text] into the chat's input and taps its send view. */
    private fun send(text: String) {
        // the send view shows once there is text, so its bar is looked for
        val send = views(decor).filterIsInstance<SendView>().firstOrNull { (it.parent as View).isShown } ?: error("no input bar on screen")
        var bar: View? = send
        while (bar != null && views(bar).none { it is EditText }) bar = bar.parent as? View
        val input = views(bar ?: error("no input beside the send view")).filterIsInstance<EditText>().first()
        input.setText(text)
        settle(quiet = 300)
        send.altSend.performClick()
    }

    /** Types [text] into the first empty field on screen (a form's, not the chat's input), sending nothing. */
    private fun type(text: String) {
        val inputs = views(decor).filterIsInstance<SendView>().flatMap { send ->
            generateSequence(send as View) { it.parent as? View }.firstOrNull { bar -> views(bar).any { it is EditText } }?.let { views(it) }.orEmpty()
        }
        val field = views(decor).filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.isEmpty() && it !in inputs } ?: error("no empty field on screen")
        field.setText(text)
    }

    /** Taps a shown view of some size whose text is [text] (or else contains it), or its nearest clickable parent. */
    private fun tap(text: String) {
        val shown = views(decor).filterIsInstance<TextView>().filter { it.isShown && it.width > 0 && it.height > 0 }
        val views = shown.filter { it.text.toString() == text }.ifEmpty { shown.filter { it.text.contains(text) } }
            .ifEmpty { error("nothing on screen reads \"$text\"") }
        val view = views.firstNotNullOfOrNull { v -> generateSequence(v as View) { it.parent as? View }.firstOrNull { it.isClickable } }
        (view ?: error("\"$text\" can't be tapped")).performClick()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The texts the screen shows, top to bottom: [what can be tapped], <input> (<(hint)> when empty), the rest. */
    private fun screen(): List<String> = views(decor).filterIsInstance<TextView>()
        .filter { it.isShown && (it.text.isNotBlank() || it is EditText) }
        .map {
            when {
                it is EditText -> if (it.text.isEmpty()) "<(${it.hint ?: ""})>" else "<${it.text}>"
                it is Button || it.isClickable -> "[${it.text}]"
                else -> it.text.toString()
            }
        }

    /** Runs the main looper in step with the clock until the screen stays the same for [quiet] ms. */
    private fun settle(quiet: Long = 1500, max: Long = 20_000) {
        var last = screen()
        var since = System.currentTimeMillis()
        val end = System.currentTimeMillis() + max
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val now = screen()
            if (now != last) { last = now; since = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - since >= quiet) break
        }
    }

    private fun show(step: String) {
        settle()
        println("== $step")
        screen().forEach { println("  $it") }
        val logs = ShadowLog.getLogsForTag("BasicActivity")
        logs.drop(logsShown).forEach { println("  (${it.msg})") }
        logsShown = logs.size
    }

    private fun screenshot(file: File) {
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
