/*
 * Records chat elements into an optional ElementStorage and reads them back sorted by timestamp.
 * start and stop set the active flag, and onReceive, onRemove and onUpdate touch storage only
 * while it is true. onFetch and fetch read the whole stored range. release stops recording and
 * clears storage. While elementStorage is null, nothing is stored and fetch never calls back.
 */
package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.history.HistoryCallback
import com.welrolix.convesationui.structure.history.HistoryFetching
import com.welrolix.sdkcore.model.StatementScope

class ChatRecorderImpl: ChatRecorder {

    /**
     * Gates only the three change callbacks; fetching and clearing work whatever its value.
     */
    var active: Boolean = false

    /**
     * Set from outside; while null, writes are dropped and fetch skips its callback.
     */
    var elementStorage: ElementStorage<String, StorableChatElement>? = null

    override fun start(scope: StatementScope) {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: start()")
        active = true
    }

    override fun stop() {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: stop()")
        active = false
    }

    override fun clear() {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: clear()")
        elementStorage?.clear()
    }

    override fun release() {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: release()")
        // Leaves the recorder inactive with an empty store; a later start records into that empty
        // store.
        stop()
        clear()
    }

    override fun onFetch(from: Int, direction: Int, callback: HistoryCallback?) {
        Log.e(ChatRecorderTag,"ChatRecorderImpl: onFetch() - Why am i getting this")
        // Sorts the default getRange() result and drops the first `from` items. For example, five
        // elements with from = 2 and Older give the third- to fifth-newest. from must lie in
        // 0..size, or subList throws.
        val list: List<StorableChatElement> = elementStorage?.getRange()?.let {
            // direction -1: newest first
            val sorted = if (direction == HistoryFetching.Older) it.sortedByDescending{element -> element.timestamp} else it.sortedBy{element -> element.timestamp}
            sorted.subList(from,sorted.size)
        } ?: emptyList()
        // The callback gets the caller's from and direction, with an empty list when storage is
        // null.
        callback?.onReady(from, direction, list)
    }

    override fun <PARSER> fetch(parser: StorableElementParser<PARSER>, callback: (PARSER) -> Unit) {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: fetch()")
        // Unlike onFetch, this takes no offset and sorts ascending in every case.
        elementStorage?.getRange()?.sortedBy { it.timestamp }?.let { callback(parser.parse(it)) }
    }

    override fun onReceive(item: StorableChatElement) {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: onReceive: active = $active")
        // Changes that arrive before start or after stop are dropped, not queued.
        if (!active) {
            return
        }
        elementStorage?.store(item.id, item)
    }

    override fun onRemove(id: String) {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: onRemove: active = $active")
        if (!active) {
            return
        }
        elementStorage?.remove(id)
    }

    override fun onUpdate(id: String, item: StorableChatElement) {
        Log.d(ChatRecorderTag,"ChatRecorderImpl: onUpdate: active = $active")
        if (!active) {
            return
        }
        elementStorage?.update(id, item)
    }
}
