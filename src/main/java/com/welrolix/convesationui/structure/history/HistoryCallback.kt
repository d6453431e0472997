package com.welrolix.convesationui.structure.history

import com.welrolix.convesationui.structure.elements.StorableChatElement

/**
 * Receives one page of stored elements asked for by HistoryLoader.onFetch.
 */
interface HistoryCallback {
    fun onReady(from: Int, direction: Int, history: List<StorableChatElement>)
}
