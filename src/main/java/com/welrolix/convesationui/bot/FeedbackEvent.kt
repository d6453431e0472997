/*
 * Event subclass that passes its type and data straight to Event.
 */
package com.welrolix.convesationui.bot

import com.welrolix.sdkcore.utils.Event

class FeedbackEvent(type: String, data: Any?) : Event(type, data)
