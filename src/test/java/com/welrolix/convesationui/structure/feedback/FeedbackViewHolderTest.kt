/*
 * Checks that FeedbackViewHolder turns a click on a FeedbackTextualView option into a pick on its
 * FeedbackElement. When no pick exists yet, the click also sends one event to the controller. Each
 * test records handleEvent calls through a subclass of UIElementController.Empty and binds the
 * holder before clicking.
 */
package com.welrolix.convesationui.structure.feedback

import android.view.ContextThemeWrapper
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.FeedbackTextualView
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.utils.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedbackViewHolderTest {

    /**
     * Views are built under an AppCompat light theme wrapped around the Robolectric application.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)

    @Test
    fun aPickedOptionMarksTheElementAndReachesTheControllerAsFeedback() {
        val events = mutableListOf<Pair<String, Event>>()
        val controller = object : UIElementController.Empty(context) {
            override fun handleEvent(name: String, event: Event) { events.add(name to event) }
        }
        val view = FeedbackTextualView(context)
        // The fourth argument seeds selectedType, and null leaves both options open.
        val element = FeedbackElement(StatementResponse("answer"), "positive", "negative", null)

        FeedbackViewHolder(view, controller).bind(element, 0, 0)
        // Clicking fb_no picks the negative label.
        view.findViewById<android.view.View>(R.id.fb_no)!!.performClick()

        assertEquals("negative", element.selectedType)
        // Exactly one event arrives, named user_action and carrying a UserEvent with the feedback
        // action.
        val (name, event) = events.single()
        assertEquals("user_action", name)
        assertEquals("feedback", (event as UserEvent).action)
    }

    @Test
    fun anElementWithAPickShowsOnlyThatOptionAndTakesNoOther() {
        val events = mutableListOf<Event>()
        val controller = object : UIElementController.Empty(context) {
            override fun handleEvent(name: String, event: Event) { events.add(event) }
        }
        val view = FeedbackTextualView(context)
        // Seeded with the positive label, so the element counts as answered before binding.
        val element = FeedbackElement(StatementResponse("answer"), "positive", "negative", "positive")

        FeedbackViewHolder(view, controller).bind(element, 0, 0)
        val yes = view.findViewById<android.view.View>(R.id.fb_yes)!!
        // Clicking the option already picked must send nothing.
        yes.performClick()

        assertTrue(yes.isSelected)
        // The other option is GONE, so it neither shows nor takes space.
        assertEquals(android.view.View.GONE, view.findViewById<android.view.View>(R.id.fb_no)!!.visibility)
        assertTrue(events.isEmpty())
    }
}
