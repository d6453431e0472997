package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

fun String?.toUnavailableReason(): UnavailableReason {
    // Matches enum names ignoring case and underscores; null or no match gives Unknown.
    val formattedReason = this?.replace("_", "")?.toLowerCase() ?: ""

    for (reason in UnavailableReason.values()) {
        if (reason.name.toLowerCase() == formattedReason) {
            return reason
        }
    }

    return UnavailableReason.Unknown
}
