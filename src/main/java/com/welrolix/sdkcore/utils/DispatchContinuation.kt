package com.welrolix.sdkcore.utils

/**
 * This is an interface providing the dispatcher with a specific way in which a received
 * Notification event is to be activated.
 */
interface DispatchContinuation {
    /**
     * Called with each received notification to carry out its handling.
     */
    fun notify(notification: Notification)

    fun unregister(notifiable: Notifiable)
}
