/*
 * Keeps storable chat elements in memory in a concurrent map keyed by id. Every read and write
 * also locks on that map, so getRange slices one consistent snapshot of the values. update
 * overwrites an entry through store, and clear empties the whole map.
 */
package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.convesationui.structure.elements.StorableChatElement
import java.util.concurrent.ConcurrentHashMap

class MapElementStorage : ElementStorage<String, StorableChatElement> {

    private val map = ConcurrentHashMap<String, StorableChatElement>()

    override fun store(id: String, element: StorableChatElement) {
        Log.d("ChatRecorder","MapElementStorage: store()")
        synchronized(map) {
            map[id] = element
        }
    }

    override fun update(id: String, element: StorableChatElement) {
        Log.d("ChatRecorder","MapElementStorage: update()")
        store(id, element)
    }

    override fun get(id: String): StorableChatElement? {
        Log.d("ChatRecorder","MapElementStorage: store()")
        synchronized(map) {
            return map[id]
        }
    }

    override fun getRange(start: Int, end: Int): List<StorableChatElement> {
        Log.d("ChatRecorder","MapElementStorage: getRange(): start=$start, end=$end")
        // Values are copied to a list first, so the slice follows the map's iteration order, which
        // ConcurrentHashMap does not tie to insertion order.
        synchronized(map) {
            val elements = map.values.toList()
            // A negative end means "up to the last element"; bounds that do not fit return every
            // element instead of throwing. With 5 elements, start=1, end=-1 gives size 5 and four
            // elements; start=3, end=2 fails start <= size and returns all 5.
            val size = end.takeIf { end >= 0 } ?: elements.size
            return if (start <= size && elements.size >= size && start >= 0) {
                elements.subList(start, size)
            } else elements
        }
    }

    override fun remove(id: String) {
        Log.d("ChatRecorder","MapElementStorage: remove()")
        synchronized(map) {
            map.remove(id)
        }
    }

    override fun clear() {
        synchronized(map) { map.clear() }
    }
}
