/*
 * Sends tracking events as HTTP requests and holds later events until the server returns a session
 * id. The first enabled event goes out at once and pauses tracking. Events that arrive while
 * paused are buffered. A reply with a non-empty sid stores it and unpauses tracking, which drains
 * the buffer on the IO scope. Every request after that carries the sid. Events are sent only when
 * their entry in events is active, and sending deactivates one-shot events.
 */
package com.welrolix.sdkcore.model

import android.util.Log
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.network.prepareHttpRequest
import java.lang.reflect.Type
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class EventTrackerHandler(private val baseTrackParams: BaseTrackParams): EventTracker {

    protected var coScope: CoroutineScope = IOScope()

    open var events: Map<String, TrackEventData>? = null
    private var isPaused = false
    /**
     * Null until the first enabled event is tracked. Its being null marks that no session has been
     * started yet.
     */
    private var requestsBuffer: MutableList<EventParams>? = null
    private var sessionId: String? = null

    private fun dischargeBuffer() {
        coScope.launch {
            // Takes items from the end, so buffered events go out newest first. The lock is held
            // only while removing an item, never during the send.
            while (true) {
                val next = synchronized(this@EventTrackerHandler) {
                    requestsBuffer?.let { if (it.isEmpty()) null else it.removeAt(it.lastIndex) }
                } ?: break
                trackSync(next)
            }
        }
    }

    @Synchronized
    internal fun setPaused(value: Boolean) {
        isPaused = value
        if (!value)
            dischargeBuffer()
    }

    /**
     * True only when events is set, holds the key, and that entry is active.
     */
    private fun trackingIsEnabled(eventKey: String) = events?.get(eventKey) != null && events?.get(eventKey)?.isActive!!

    fun onSamplingLevelChanged(eventTrackingSamplingLevel: Float?) {
        // Keeps the level with probability about equal to its value. With 0.3, a random draw of
        // 0.5 discards it and 0.2 keeps it. A kept level activates every event.
        val samplingLevel = eventTrackingSamplingLevel?.let {
            if (Random.nextFloat() > it)
                null
            else it
        }
        if (samplingLevel != null) {
            events?.let {
                for ((_, value) in it) {
                    value.isActive = true
                }
            }
        }
    }

    private fun trackSync(eventParams: EventParams) {
        // Checked again at send time, so a buffered event that was deactivated meanwhile is
        // dropped.
        val eventKey = if (trackingIsEnabled(eventParams.trackKey)) eventParams.trackKey else null
        eventKey?.let {
            events?.get(it)?.let { trackEventData ->
                trackEventData.isActive = trackEventData.isReoccurring
                // The query is cleared first, which removes the account and knowledge-base
                // parameters. Those values are copied into the event params instead.
                baseTrackParams.getBaseUri()?.clearQuery()?.let { builder ->
                    (baseTrackParams as? BotBaseTrackParams)?.let {
                        eventParams.aiAccountName = it.accountName
                        eventParams.knowledgeBase = it.kbName
                    }
                    builder.appendQueryParameter("eventName", trackEventData.eventName)

                    builder.appendQueryParameter("eventParams", eventParams.toString())

                    sessionId?.let { sessionId -> builder.appendQueryParameter("sid", sessionId) }

                    DataManager.instance.fetchData(
                        builder.prepareHttpRequest(baseTrackParams.headers),
                        object : OnDataResponse<EventResponse> {
                            override fun getType(): Type = EventResponse::class.java
                            override fun onResponse(response: Response<EventResponse>) {
                                response.data?.let { eventResponse ->
                                    eventResponse.error?.let { nrError ->
                                        onError(
                                            nrError
                                        )
                                    } ?: run {
                                        eventResponse.sessionId?.takeIf { sid -> sid.isNotEmpty() }
                                            ?.let { sid ->
                                                sessionId = sid
                                                // The first reply with a sid unpauses tracking and
                                                // drains the buffer. If no reply carries one,
                                                // buffered events stay where they are.
                                                setPaused(false)
                                            }
                                        Log.i("eventTracking", "Event tracking successfully sent for ${trackEventData.eventName}")
                                    }
                                }
                            }

                            // Failures are only logged. The event is not retried and is not put
                            // back in the buffer.
                            override fun onError(error: NRError) {
                                Log.e("eventTracking", "Event tracking failed for ${trackEventData.eventName}. " +
                                        "reason: ${error.description}")
                            }
                        })
                }
            }
        }
    }

    @Synchronized
    override fun trackEvent(eventParams: EventParams) {
        requestsBuffer?.apply {
            if (isPaused)
                add(eventParams)
            else
                trackSync(eventParams)
        } ?: run {
            // Events that are not enabled neither start a session nor create the buffer.
            if (!trackingIsEnabled(eventParams.trackKey)) return
            trackSync(eventParams)
            setPaused(true)
            requestsBuffer = mutableListOf()
        }
    }

    fun release() {
        // Cancels any buffer drain that is running.
        coScope.cancel()
    }
}
