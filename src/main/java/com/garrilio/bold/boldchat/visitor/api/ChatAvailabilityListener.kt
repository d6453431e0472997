/*
 * Maps a reason string onto UnavailableReason and declares the callbacks for chat availability
 * results.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

fun String?.toUnavailableReason(): UnavailableReason {
    // Underscores are removed and case is ignored, so "abc_def" would match a constant named
    // AbcDef; null or no match gives Unknown.
    val formattedReason = this?.replace("_", "")?.lowercase() ?: ""

    for (reason in UnavailableReason.values()) {
        if (reason.name.lowercase() == formattedReason) {
            return reason
        }
    }

    return UnavailableReason.Unknown
}

interface ChatAvailabilityListener {
    fun onChatAvailable()
    fun onChatUnavailable(unavailableReason: UnavailableReason)
    fun onChatAvailabilityFailed(failType: Int, message: String?)
}
