/*
 * Loads chat history through an optional HistoryLoader and converts the stored records into
 * ChatElement objects with ChatElementFactory. Each loadChatHistory call resets hList and installs
 * a fresh HandlerHistoryCallback. For a load from position 0, pages are prepended to hList, and
 * further fetches run until firstLoadAmount elements are held. clear detaches the loader, so any
 * later load completes empty.
 */
package com.welrolix.convesationui.structure.history

import android.util.Log
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import java.util.ConcurrentModificationException

class ChatHistoryHandler(loader: HistoryLoader?) {

    private var historyLoader: HistoryLoader? = loader
    var hList = ArrayList<ChatElement>()
    private var callback: HistoryCallback? = null

    var firstLoadAmount: Int? = null
    fun loadChatHistory(from: Int, direction: Int, callback: HistoryCompletion) {

        // If there is no loader, either because none was given or because clear removed it, the
        // result is an immediate empty list.
        if (historyLoader == null) {
            callback.onComplete(arrayListOf())
            return
        }

        val fetchId = getFetchId(from)

        // collects fetched pages until firstLoadAmount elements are loaded
        val completionHandler = object : HistoryCompletion {

            override fun onComplete(result: List<ChatElement>) {
                (result.takeIf { list -> list.isNotEmpty() && firstLoadAmount != null })?.apply {

                    hList.addAll(0, this)

                    firstLoadAmount?.apply {
                        // Example: with firstLoadAmount 30 and a 20-item page, 30 > 20, so
                        // fetching resumes at position 20 through the same handler callback. A
                        // following 10-item page brings hList to 30 and completes.
                        if (this > hList.size) {
                            fetchFromProvider(hList.size, direction, this@ChatHistoryHandler.callback)
                            return
                        }
                    }
                }

                Log.d("history", "fetch history completed with ${hList.size} items")
                callback.onComplete(hList.toMutableList())
            }
        }

        hList = ArrayList()

        // Only a load from position 0 accumulates into hList. A load from any other position
        // passes each converted page straight to the caller.
        this.callback = HandlerHistoryCallback(fetchId, if (from == 0) completionHandler else callback)

        fetchFromProvider(from, direction, this.callback)
    }

    private fun fetchFromProvider(from: Int, direction: Int, callback: HistoryCallback?) {
        historyLoader?.onFetch(from, direction, callback)
    }

    private fun getFetchId(from: Int): String {
        return "$from : ${System.currentTimeMillis()} : ${from / 2}"
    }

    fun clear() {
        historyLoader = null
        hList.clear()
        callback = null
    }

    private inner class HandlerHistoryCallback(val id: String, val completion: HistoryCompletion?) : HistoryCallback {

        override fun onReady(from: Int, direction: Int, history: List<StorableChatElement>) {
            Log.d("History","HandlerHistoryCallback:onReady: on history read, from = $from, size = ${history.size}")
            val elements = mutableListOf<ChatElement>()
            try {
            history.forEach {
                elements.add(ChatElementFactory.create(it))
            }
            } catch (e: ConcurrentModificationException) {
                e.printStackTrace()
            }
            completion?.onComplete(elements)
        }
    }

}
