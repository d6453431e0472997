/*
 * Turns a raw unavailability reason string into a branding key, then resolves that key through the
 * supplied getBrandings lookup with defaultMsg as its fallback, so callers get branded text or
 * their own default.
 */
package com.welrolix.convesationui

import com.garrilio.bold.boldchat.visitor.api.toUnavailableReason
import com.garrilio.core.UnavailableReason

fun getUnavailableMessage(reason: String?, defaultMsg: String, getBrandings: (key: String, default: String) -> String): String = when (reason.toUnavailableReason()) {
    UnavailableReason.NoConnection -> "api#generic#network_failed"
    // An operator shortage and an answer timeout share one message key.
    UnavailableReason.NoOperators, UnavailableReason.answerTimeout -> "api#unavailable#no_operators"
    UnavailableReason.QueueFull -> "api#unavailable#unavailable_max_queue"
    UnavailableReason.OutsideHours -> "api#unavailable#unavailable_hours_operators"
    UnavailableReason.VisitorBlocked -> "api#unavailable#unavailable_blocked"
    UnavailableReason.Unsecure -> "api#unsecure#message"
    else -> "api#unavailable#unavailable"
}.let {
    getBrandings(it, defaultMsg)
}
