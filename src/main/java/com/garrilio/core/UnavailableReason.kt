package com.garrilio.core

/**
 * Why a live chat can't be had now. Server reasons are matched by name (see toUnavailableReason).
 */
enum class UnavailableReason {
    Error, NoConnection, NoOperators, OutsideHours, QueueFull, ServiceUnavailable, Unknown, Unsecure,
    VisitorBlocked, answerTimeout
}
