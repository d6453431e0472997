/*
 * Notification-type event that exposes its Notification as a property, not as event data.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.Notification

class NotificationEvent(val notification: Notification):Event(com.garrilio.core.Notification)
