/*
 * A single entry point for sending event parameters to tracking.
 */
package com.welrolix.sdkcore.model

interface EventTracker {
    fun trackEvent(eventParams: EventParams)
}
