/*
 * Joins history loading and element interception with callbacks for received, updated and removed
 * elements. Every method has an empty default, so the open Defaults class overrides nothing.
 */
package com.welrolix.convesationui.structure.history

import com.welrolix.convesationui.structure.elements.StorableChatElement

interface ChatElementListener : HistoryLoader, InterceptElement {

    @Deprecated("timestamp -> id")
    fun onUpdate(timestampId: Long, item: StorableChatElement) {}

    fun onUpdate(id: String, item: StorableChatElement) {}

    fun onReceive(item: StorableChatElement){}

    @Deprecated("timestamp -> id")
    fun onRemove(timestampId: Long){}
    fun onRemove(id: String){}

    open class Defaults: ChatElementListener
}
