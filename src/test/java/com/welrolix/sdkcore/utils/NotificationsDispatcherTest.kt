/*
 * Checks that NotificationsDispatcher gives each Notifiable only the notification names it
 * registered for. It also checks that a name nobody registered reaches no one, and that nothing
 * reaches a subscriber after it unregisters.
 */
package com.welrolix.sdkcore.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsDispatcherTest {

    @Test
    fun aSubscriberHearsOnlyWhatItAskedForUntilItUnsubscribes() {
        val heard = mutableListOf<String>()
        val other = mutableListOf<String>()
        val subscriber = object : Notifiable {
            override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) { heard += notification.notification }
        }
        val second = object : Notifiable {
            override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) { other += notification.notification }
        }
        val dispatcher = NotificationsDispatcher()
        dispatcher.register(subscriber, arrayListOf("queue_position", "operator_typing"))
        dispatcher.register(second, arrayListOf("queue_position"))
        // Traced: queue_position reaches both subscribers, language_changed reaches neither, and
        // operator_typing reaches only the first. After the unregister, queue_position reaches
        // only second and operator_typing reaches no one, which gives the two lists asserted
        // below.
        listOf("queue_position", "language_changed", "operator_typing").forEach { dispatcher.notify(Notification(it)) }
        dispatcher.unregister(subscriber)
        dispatcher.notify(Notification("queue_position"))
        dispatcher.notify(Notification("operator_typing"))

        assertEquals(listOf("queue_position", "operator_typing"), heard)
        assertEquals(listOf("queue_position", "queue_position"), other)
    }
}
