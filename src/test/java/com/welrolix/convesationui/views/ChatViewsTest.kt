/*
 * Unit checks for single chat views built straight from a themed context, with no controller or
 * server. texts gathers every TextView's text under a view, depth first. at makes a fixed time of
 * day for bubbles and status lines.
 */
package com.welrolix.convesationui.views

import android.text.SpannableString
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.garrilio.core.InQueueEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.chatelement.BubbleContentView
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.NotificationsDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChatViewsTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sets hour and minute on a fixed day, while seconds and milliseconds keep their current
     * values, which minute-level formats do not show.
     */
    private fun at(hour: Int, minute: Int) = Calendar.getInstance().apply { set(2026, 0, 5, hour, minute) }.timeInMillis

    @Test
    fun everyBindingInflatesItsLayout() {
        val inflater = LayoutInflater.from(context)
        // Class names come from the generated binding sources, taking each file name up to its
        // first dot.
        val names = File("src/main/java/com/welrolix/convesationui/databinding").list()!!.map { it.substringBefore(".") }
        // Guards against a wrong or empty directory letting the loop pass without checking
        // anything.
        assertTrue(names.size > 40)
        for (name in names) {
            val type = Class.forName("com.welrolix.convesationui.databinding.$name")
            // A binding with a <merge> layout takes only the parent it fills.
            val binding = type.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 3 }
                ?.invoke(null, inflater, FrameLayout(context), false)
                ?: type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java).invoke(null, inflater, FrameLayout(context))
            // The binding name is the failure message, so a broken layout is named in the report.
            assertNotNull(name, (binding as ViewBinding).root)
        }
    }

    @Test
    fun bubbleShowsItsTextAndTime() {
        val bubble = BubbleContentView(context)
        bubble.setTimestampStyle(TimestampStyle("HH:mm"))
        bubble.setText(SpannableString("Hello there"))
        bubble.setTime(at(10, 42))

        // The bubble shows the text and the time formatted with HH:mm.
        assertTrue(texts(bubble).containsAll(listOf("Hello there", "10:42")))
    }

    @Test
    fun chatTextViewShowsTimeAndStatusIconOnlyWhileEnabled() {
        val view = ChatTextView(context)
        // timestamp_status shows both the time text and the status icon, which sits as its end
        // compound drawable.
        val status = view.findViewById<StatusView>(R.id.timestamp_status)!!
        view.setStatusIconConfig(R.style.chat_textview_status_icon_style)

        view.setStatus(1, null)
        view.time = at(9, 5)
        // Status 1 with the icon style set puts a drawable in slot 2, the right-hand one.
        assertNotNull(status.compoundDrawables[2])
        assertEquals("09:05", status.text.toString())

        view.enableTimestamp(false)
        view.time = at(11, 0)
        // With timestamps off, a new time leaves the text empty.
        assertEquals("", status.text.toString())

        view.enableStatus(false)
        view.setStatus(2, null)
        // With status off, a new status leaves no icon.
        assertNull(status.compoundDrawables[2])
    }

    @Test
    fun queueBarShowsItsPositionAfterAGarbageCollection() {
        val queue = QueueViewImp(context)
        val dispatcher = NotificationsDispatcher()
        dispatcher.register(queue.notifier)
        // The collection runs between registering and notifying, so the text only shows if the
        // notifier is still reachable.
        System.gc()
        dispatcher.notify(Notification("queue_position", InQueueEvent(3, false, StatementScope.BoldScope).apply { positionBranded = "Your place in line" }))

        // The branded label and the position are joined by one space.
        assertTrue(texts(queue.view).contains("Your place in line 3"))
    }
}
