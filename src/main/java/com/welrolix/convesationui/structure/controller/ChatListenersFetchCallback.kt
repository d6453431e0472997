package com.welrolix.convesationui.structure.controller

// Passes fetched data on to the wrapped callback
private class ChatListenersFetchCallback(
    private val callback: (Any?) -> Unit
) : (Any?) -> Unit {

    /**
     * Passes every value, null included, on unchanged.
     */
    override fun invoke(data: Any?) {
        callback(data)
    }
}
