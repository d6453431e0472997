/*
 * Describes a tracked event by name, active and reoccurring by default.
 */
package com.welrolix.sdkcore.model

open class TrackEventData(val eventName: String,
                     var isActive: Boolean = true,
                     var isReoccurring: Boolean = true)
