/*
 * Outgoing messages go either through a serial queue, where only the head job is processed, or
 * through a parallel map holding one job per message type. Incoming acks are matched by their
 * responseTo id against the parallel job for the type they answer, then the queue head, then any
 * parallel job. A matched job is cancelled and its completion runs: queued jobs are dequeued and
 * the next one is started, while parallel jobs are dropped from the map. Both paths report through
 * onMessageRemoved. The active flag, set by activate and cleared by pause, decides whether send
 * starts a parallel job at once.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.responseTo
import com.welrolix.sdkcore.utils.IOScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class MessageSendingManager {

    private val syncObj = Any()
    /**
     * getSelf reads this flag, so send starts a parallel job only while active; otherwise the job
     * waits in the map until activate.
     */
    private var active = AtomicBoolean(false)

    private val scope: CoroutineScope = IOScope()

    private val queue = MessageJobQueue(scope)

    /**
     * Keyed by message type, so a new send of the same type cancels and replaces the earlier job.
     */
    private val parallel = ConcurrentHashMap<MessageType, MessageJobData>()

    private val incomingQueue = IncomingQueue()

    internal val outgoing: MessageRegion<MessageJobData>
        get() = queue

    internal val incoming: MessageRegion<IncomingMessage>
        get() = incomingQueue

    /**
     * Copied onto each job by add and send, so reassigning it later reaches only jobs added
     * afterward.
     */
    var post: (message: AsyncMessage<*>, tag: String?) -> Unit = dummyPost()

    var onMessageRemoved: (sent: Message<*>, ack: IncomingMessage?, error: String?) -> Unit = dummyOnMessageRemove()

    private fun getSelf(): MessageSendingManager? = if (active.get()) this else null

    private fun dummyPost(): (AsyncMessage<*>, String?) -> Unit = { message: AsyncMessage<*>, _: String? ->
        Log.v(TAG, "Dummy post impl, sending message: $message ")
    }

    private fun dummyOnMessageRemove(): (Message<*>, IncomingMessage?, String?) -> Unit = { sent: Message<*>, ackMessage: IncomingMessage?, error: String? ->
        Log.v(TAG, "Dummy onMessageRemoved impl, removed ${sent.type} from queue due to: ${error ?: ackMessage?.type ?: "unknown"}")
    }

    /**
     * Removes by type, so the entry is found by message type, not by message id.
     */
    internal fun parallelJobCompletion(message: Message<*>, ackMessage: IncomingMessage? = null, error: String? = null) {
        Log.v(TAG, "removing parallel message $message")
        parallel.remove(message.type)
        onMessageRemoved(message, ackMessage, error)
    }

    internal fun queuedJobCompletion(message: Message<*>, ackMessage: IncomingMessage? = null, error: String? = null) {
        // Polls the queue head instead of looking up message, so it relies on only the head being
        // processed.
        dequeue(ackMessage, error)
    }

    fun pause() {
        Log.v(TAG, "$this: pause: pausing all messages queues.")
        active.set(false)
        queue.pause()
        incomingQueue.pause()

        // Only parallel jobs with status 1 are cancelled; the queue is paused but keeps its jobs.
        forEachProcessing { it.cancel() }
    }

    fun activate() {
        Log.v(TAG, "$this: activate: resuming parallel messages handling.")
        active.set(true)

        // Jobs with status 1 are resumed; every other job is sent again, including jobs stored
        // while inactive.
        parallel.values.forEach {
            if (it.status == 1) {
                it.resume(scope)
            } else {
                it.send(scope)
            }
        }
    }

    private fun forEachProcessing(block: (job: MessageJobData) -> Unit) {
        parallel.values.filter { it.status == 1 }.forEach(block)
    }

    private fun dequeue(ackMessage: Message<*>? = null, error: String? = null) {

        var removed: MessageJobData? = null
        // poll and processNext run under syncObj, so add cannot start a second head at the same
        // time.
        synchronized(syncObj) {
            queue.poll()?.let { dequeued ->
                Log.i(TAG, "Removing message ${dequeued.message.payload.type} from queue due to: ${error ?: ackMessage?.type ?: "unknown"}")

                removed = dequeued

                queue.processNext()

            } ?: Log.w(TAG, if(queue.isEmpty())"!!! Tried to dequeue from an empty/paused queue" else "queue paused")
        }

        // The removal callback runs outside the syncObj lock, before dequeue returns.
        removed?.let { onMessageRemoved(it.message.payload, ackMessage as? IncomingMessage, error) }
    }

    fun onMessage(ackMessage: IncomingMessage): IncomingMessage? {
        Log.d(TAG, "$this: Received message [${ackMessage.type}] responses to type:${ackMessage.type.responseTo ?: "null"} id:${ackMessage.responseTo}")

        // If ackMessage.type.responseTo is T, the parallel job of type T is tried first; if there
        // is none, or no responseTo, the queue head is used.
        val dequeued = ackMessage.type.responseTo?.let { parallel[it] } ?: peek()

        // If the candidate's id differs from ackMessage.responseTo, every parallel job is scanned
        // by id.
        val matched = dequeued?.takeIf { it.message.id == ackMessage.responseTo }
            ?: parallel.values.firstOrNull { it.message.id == ackMessage.responseTo }

        if (matched == null) {
            Log.i(TAG, "$this: ack, do not match parallel executed nor queue top")
            // The ack is returned when unmatched; null means it was consumed.
            return ackMessage
        }

        matched.cancel(2)
        // add and send set completion to queuedJobCompletion or parallelJobCompletion, which
        // removes the job and reports it.
        matched.completion?.invoke(matched.message.payload, ackMessage, ackMessage.error)
        return null
    }

    fun addAll(messages: List<IncomingContent>) = incomingQueue.addAll(messages)

    fun add(incomingMessage: IncomingMessage): IncomingMessage? = incomingQueue.add(incomingMessage)

    fun add(element: MessageJobData) {
        Log.d(TAG, "Adding message to the queue: $element")
        element.post = post
        element.completion = ::queuedJobCompletion
        queue.add(element)

        synchronized(syncObj) {
            // Processing starts here only if the new element became the head, meaning the queue
            // was empty; otherwise dequeue starts it later.
            if (peek() == element) // no messages in progress
                queue.processNext()
        }
    }

    fun send(element: MessageJobData) {
        Log.d(TAG, "$this: Adding message to the parallel map: $element")

        parallel[element.message.messageType]
            ?.cancel(2)

        // The job is stored even while inactive, and activate sends it then.
        parallel[element.message.messageType] = element.apply {
            post = this@MessageSendingManager.post
            completion = this@MessageSendingManager::parallelJobCompletion
            this@MessageSendingManager.getSelf()?.let { send(it.scope) }
        }
    }

    private fun fastSendAll() {
        Log.v(TAG,"softClear: in queue: ${queue.size} messages")
        // Each queued job loses one retry, gets a zero timeout and stops expecting an ack.
        queue.forEach { messageData ->
            messageData.reduceRetries(1)
            messageData.timeout = 0L
            messageData.expectAck = false
        }
    }

    fun clear() {
        Log.v(TAG, "$this: clear: in queue: ${queue.size} messages")
        // The scope is cancelled first, which stops the jobs running in it.
        scope.cancel()
        queue.clear()
        parallel.clear()
        incoming.clear()
        // pause clears active, so later send calls store jobs without starting them.
        pause()

        onMessageRemoved = dummyOnMessageRemove() //  do not report on clear
        post = dummyPost() // do not post on clear
    }

    private fun peek(type: MessageType? = null) = queue.peek()?.takeIf {
        type == null || it.message.payload.type == type
    }

    fun emptyQueue() = queue.isEmpty()

    internal fun queueSize() = queue.size

    /**
     * peek may be null; the queue head is counted together with the parallel jobs that have status
     * 1.
     */
    internal fun inProcessCount() = (parallel.values + peek()).count {
        it?.status == 1
    }

    /**
     * The parallel map wins when a type is found in both places.
     */
    fun get(messageType: MessageType) = parallel[messageType] ?: queue[messageType]

    fun resumeDelayed(messageType: MessageType) {
        get(messageType)?.apply {
            resumeDelayed(this@MessageSendingManager.scope)
        }
    }

    fun count(): Int {
        return parallel.size + queue.size
    }

    companion object {
        private const val TAG = "MessagesManager"
    }
}
