package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.MessageType
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope

//queue of message jobs supporting pause / resume operations
class MessageJobQueue(val scope: CoroutineScope): ConcurrentLinkedQueue<MessageJobData>(),
    MessageRegion<MessageJobData> {

    /**
     * poll and processNext do nothing while this is null.
     */
    private var self: MessageJobQueue? = null //null while the queue is paused

    private var started: MessageJobData? = null //head whose send was launched and may not have set its status yet

    override val count: Int
    get() = super.size

    override operator fun get(messageType: MessageType): MessageJobData?  {
        //only the first element is checked
        val item = this.peek()
        if (item != null) {
            Log.v("MessagesManager", "looking for $messageType, peeked item in queue typed with ${item.message.payload.type}")

            if (item.message.payload.type == messageType) return item
        }
        return null
    }

    @Synchronized
    override fun pause() {
        self = null
        started = null
        // The head keeps StatusProcessing, so resume can send it again.
        peek()?.cancel()
    }

    @Synchronized
    override fun resume() {
        self = this
        this.peek()?.let {
            // A head left in progress by pause is sent again rather than replaced.
            if (it.status == MessageJobData.StatusProcessing) {
                it.resume(scope) //continue sending
                return
            }
        }
        processNext()
    }

    @Synchronized
    internal fun processNext() {
        self?.let {s ->
            s.peek()?.let {
                // Only an idle head not yet launched is started, so a head already in progress is never sent twice.
                if (it.status == MessageJobData.StatusIdle && it !== started) {
                    started = it
                    it.send(scope)
                }
            }
        }
    }

    override fun poll (): MessageJobData? {
        // Returns null while paused, so nothing leaves the queue.
        return if (self == null) null
               else return super.poll()
    }

}
