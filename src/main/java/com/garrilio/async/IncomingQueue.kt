/*
 * Keeps incoming messages of the message and error types in a list ordered by their content
 * timestamp. New entries come from add or addAll, and readers use get, forEachIndexed and count.
 * Pausing makes add hand messages back and addAll return false. Clearing, removal and reads still
 * work while paused.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.errorMsg
import com.garrilio.async.core.messageMsg

class IncomingQueue : MessageRegion<IncomingMessage> {
    private val queuedTypes = arrayListOf(messageMsg, errorMsg)
    private val queue: ArrayList<IncomingMessage> = arrayListOf()
    /**
     * Acts as the pause flag: null while paused, so the self?.let blocks in add and addAll skip
     * their work.
     */
    private var self: IncomingQueue? = this

    override fun pause() {
        self = null;
    }

    override fun resume() {
        self = this
    }

    // Returns the message back when it is not retained (paused or not a queued type), null otherwise.
    internal fun add(msg: IncomingMessage): IncomingMessage? {
        self?.let {
            if (queuedTypes.contains(msg.type)) {
                Log.v("AutoMessageHandler", "adding $msg to the auto flow list")
                // An equal message already in the queue is dropped, but null is still returned, so
                // the caller treats it as handled.
                if (queue.contains(msg)) {
                    return null
                }
                // Appended when strictly newer than the last entry; otherwise inserted after the
                // last entry not newer than it, or first if none.
                val index: Int = if ((queue.lastOrNull()?.content?.timestamp ?: 0L) >= msg.content.timestamp)
                    queue.indexOfLast { it.content.timestamp <= msg.content.timestamp } + 1
                else queue.size
                queue.add(index, msg)
                return null
            }
        }
        // Reached when paused or when the type is not queued.
        return msg
    }

    override fun clear() {
        queue.clear()
    }

    override fun forEachIndexed(block: (Int, IncomingMessage) -> Unit) {
        queue.forEachIndexed(block)
    }

    fun remove(messageId: String?): Boolean {
        // Only the first entry with a matching id is removed.
        queue.firstOrNull { it.content.messageId == messageId }?.let {
            Log.v("AsyncSession", "$it was removed from the auto list")
            queue.remove(it)
            return true
        }
        return false
    }

    override fun toString(): String {
        return "autoMessageFlow: retained messages: ${queue.joinToString("\n")}"
    }

    fun addAll(messages: List<IncomingContent>): Boolean {
        return self?.let {
            if(messages.isNotEmpty()) {
                // Every content item is wrapped as the message type, and items already queued are
                // skipped.
                val newMessages = messages.map{ IncomingMessage(messageMsg, it)}.filter { !queue.contains(it) }
                if(newMessages.isNotEmpty()) {
                    // The batch goes in as one block, keeping its own order, at the spot chosen
                    // for its first element's timestamp.
                    val newMessageTimestamp = newMessages[0].content.timestamp
                    val index = if ((queue.lastOrNull()?.content?.timestamp ?: 0L) >= newMessageTimestamp)
                        queue.indexOfLast { it.content.timestamp <= newMessageTimestamp } + 1
                    else queue.size
                    queue.addAll(index, newMessages)
                }
                // Returns true for non-empty input even when every item was a duplicate. Returns
                // false for empty input or while paused.
                true
            } else false
        }?:false
    }

    override val count: Int
        get() =queue.count()

    override fun get(index: Int): IncomingMessage? {
        // An out-of-range index gives null instead of throwing.
        return if(index < queue.size && index >= 0) queue[index] else null
    }

    override fun get(messageType: MessageType): IncomingMessage? {
        // Returns the earliest-ordered entry of that type.
        return queue.firstOrNull(){it.type == messageType }
    }
}
