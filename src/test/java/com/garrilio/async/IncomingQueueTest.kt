/*
 * Checks that IncomingQueue keeps messages ordered by content timestamp whether they come through
 * add or addAll, and that a repeated message is kept once.
 */
package com.garrilio.async

import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.messageMsg
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingQueueTest {

    /**
     * Text and id are both derived from the timestamp, so two messages with equal timestamps are
     * identical.
     */
    private fun message(timestamp: Long) = IncomingMessage(messageMsg, IncomingContent("at $timestamp", timestamp, "m$timestamp"))

    @Test fun retainedMessagesKeepTimestampOrder() {
        val queue = IncomingQueue()
        // Six messages go in, 10, 30, 20, 5, 20 and then 25, and five come out, 5, 10, 20, 25, 30,
        // with the second 20 dropped.
        listOf(10L, 30L, 20L, 5L, 20L).forEach { queue.add(message(it)) }
        queue.addAll(listOf(IncomingContent("at 25", 25L, "m25")))
        val order = mutableListOf<Long>()
        queue.forEachIndexed { _, it -> order += it.content.timestamp }
        assertEquals(listOf(5L, 10L, 20L, 25L, 30L), order)
    }
}
