/*
 * Observable property holding a chat element listener for ChatListenersHandler: after each
 * assignment of a different value, the old listener is unregistered from the handler and the new
 * one registered, so the handler's fan-out list follows the property.
 */
package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.convesationui.structure.history.ChatElementListener
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ChatListenerObservableProperty(
    initialValue: ChatElementListener?,
    private val handler: ChatController.ChatListenersHandler
) : ObservableProperty<ChatElementListener?>(initialValue) {

    override fun afterChange(
        property: KProperty<*>,
        oldValue: ChatElementListener?,
        newValue: ChatElementListener?
    ) {

        // Reassigning the same listener changes nothing, so it is not registered twice.
        if (oldValue != newValue) {

            Log.v(
                "ChatRecorder",
                "ChatListenersHandler: got ${property.name}, adding to listeners"
            )

            // Removes the old listener before adding the new one. A null value is skipped.
            oldValue?.let { handler.unregister(it) }
            newValue?.let { handler.register(it) }
        }
    }
}
