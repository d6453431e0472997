/*
 * Supplies the bot's catalogue of trackable events to the shared EventTrackerHandler, keyed by the
 * same event name that each TrackEventData carries.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.sdkcore.model.BaseTrackParams
import com.welrolix.sdkcore.model.EventTrackerHandler
import com.welrolix.sdkcore.model.TrackEventData

internal class BotEventTrackerHandler(baseTrackParams: BaseTrackParams): EventTrackerHandler(baseTrackParams) {

    /**
     * Each handler gets its own mutable copy, so changes made through one instance never touch the
     * shared botEvents map or other handlers.
     */
    override var events: Map<String, TrackEventData>? = botEvents.toMutableMap()

    companion object BotEventsMap{

        // Keys must equal the name passed to each TrackEventData; the two first-message entries
        // pass extra false flags, while the rest use the constructor defaults.
        val botEvents = mapOf(
            "KEY - First Query to Bot Sent" to TrackEventData("KEY - First Query to Bot Sent", false, false),
            "KEY - First Message to Agent Sent" to TrackEventData("KEY - First Message to Agent Sent", false, false),
            "KEY - Channeled" to TrackEventData("KEY - Channeled"),
            "LIVECHAT - In Queue" to TrackEventData("LIVECHAT - In Queue"),
            "MESSAGE - Bot Query" to TrackEventData("MESSAGE - Bot Query"),
            "LIVECHAT - Pre-Chat Presented" to TrackEventData("LIVECHAT - Pre-Chat Presented"),
            "LIVECHAT - Pre-Chat Submitted" to TrackEventData("LIVECHAT - Pre-Chat Submitted"),
            "LIVECHAT - Post-Chat Presented" to TrackEventData("LIVECHAT - Post-Chat Presented"),
            "LIVECHAT - Post-Chat Submitted" to TrackEventData("LIVECHAT - Post-Chat Submitted"),
            "LIVECHAT - Unavailable" to TrackEventData("LIVECHAT - Unavailable"),
            "LIVECHAT - Agent Accepted" to TrackEventData("LIVECHAT - Agent Accepted"))


    }
}
