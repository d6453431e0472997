/*
 * Sends one message through a coroutine, re-posting it every timeout period until acknowledged or
 * out of retries, and reports the result through completion. send, resume and resumeDelayed all go
 * through execute, which runs the recursive postR and turns its result into status. cancel stops
 * the job with a CancellationStatusException whose optional status the job stores as it ends. The
 * retries counter is atomic because the running job, resumeExec and reduceRetries all change it.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//wraps an AsyncMessage together with its sending state and retry logic

class MessageJobData(val message: AsyncMessage<*>,
                     private val destination: String?,
                     timeout: Long = 0,
                     retries: Int = 1,
                     var expectAck: Boolean = true) {

    var timeout: Long = timeout //this is really the period between attempts
    /**
     * Each postR call takes one from it and gives up once it reads zero, so retries = 1 gives one
     * post: the first call reads 1 and posts, and after the delay the next call reads 0 and times
     * out.
     */
    private var retries: AtomicInteger = AtomicInteger(retries)
    @Volatile private var job: Job? = null

    var post: ((AsyncMessage<*>, String?) -> Unit)? = null
    var completion: ((Message<*>, IncomingMessage?, String?) -> Unit)? = null

    var status = 0
    set(nStatus) {
        field = nStatus
        Log.v("MessagesManager",
            "Message:${message.messageType}:status changed to $nStatus")
    }

    override fun toString(): String {
        return "MessageJobData: [message:${message.payload.type}][id:${message.id}][timeout:$timeout][retries:$retries]"
    }

    //resume without posting the message again, retrying with delay only
    fun resumeDelayed(crScope: CoroutineScope) {
        resumeExec(crScope, null)
    }

    //resume posting the message again
    fun resume(crScope: CoroutineScope) {
        resumeExec(crScope)
    }

    private fun resumeExec(crScope: CoroutineScope, post: ((AsyncMessage<*>, String?) -> Unit)? = this.post) {
        cancel() //it's safe due to status preservation logic
        // The cancelled run already used up an attempt, so one is added back: with retries at 0
        // after a post, resuming gives 1 and one more post.
        retries.incrementAndGet()
        Log.v("MessagesManager",
            "MessageJobData:restartTimeout for message [${message.messageType}:${message.id}]retries count = $retries")

        execute(crScope, post)
    }

    fun send(crScope: CoroutineScope) {
        execute(crScope, post)
    }


    private suspend fun postR(post: ((AsyncMessage<*>, String?) -> Unit)?): Int {
        Log.d("MessagesManager", "MessageJobData:postR retries = $retries")
        if (retries.getAndDecrement() == 0) return StatusTimeout

        if (post == null) Log.v("MessagesManager", "retry with delay only")
        else post(this.message, this.destination)

        // Without an ack the first post counts as delivered: completion gets the payload with no
        // reply and no error, and no delay or retry follows.
        return if (!expectAck) {
            completion?.invoke(message.payload, null, null)
            StatusEnded
        } else {
            delay(timeout)
            // Later attempts always use this.post, so resumeDelayed only skips the first post.
            postR(this.post)
        }
    }

    private fun execute(crScope: CoroutineScope, firstPost: ((AsyncMessage<*>, String?) -> Unit)?) {
        // Started once assigned, so an ack that comes back at once finds this job to cancel.
        job = crScope.launch(start = CoroutineStart.LAZY) {
            try {
                status = StatusProcessing
                Log.i("MessagesManager", "MessageJobData:${message.messageType} start processing, retries = $retries")
                status = postR(firstPost)
                // Only a timeout reports an error through completion here; an acknowledged or
                // cancelled job ends without calling it from this block.
                if (status == StatusTimeout) {
                    completion?.invoke(message.payload,
                        null,
                                "Ack message timeout for message [${message.payload.type}:${message.id}: $retries retries]")
                    Log.i("MessagesManager", "MessageJobData reached timeout: ${this@MessageJobData} ")
                }
            } catch (e: CancellationStatusException) {
                Log.i("MessagesManager", "MessageJobData canceled: ${this@MessageJobData} ")
                // A cancel with no status leaves StatusProcessing in place, which
                // MessageJobQueue.resume reads to continue sending.
                e.status?.let { status = it }
            }
        }
        job?.start()
    }

    fun cancel(newStatus: Int? = null) {
        job?.cancel(CancellationStatusException(newStatus, "removed"))
    }

    fun reduceRetries(newVal: Int) {
        // Only ever lowers the remaining count; a larger value is ignored.
        retries.set(min(newVal, retries.get()))
    }

    companion object {

        const val StatusIdle = 0; const val StatusProcessing = 1; const val StatusEnded = 2
        const val StatusTimeout = -1
    }

}
