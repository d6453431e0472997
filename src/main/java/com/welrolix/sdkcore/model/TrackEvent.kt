/*
 * Declares a top-level constant tag named for event tracking.
 */
package com.welrolix.sdkcore.model

const val EventTrackTag: String = "eventTracking"
