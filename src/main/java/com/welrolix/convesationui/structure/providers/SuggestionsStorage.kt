/*
 * Keeps suggestion lists per phrase in a concurrent map. Storing an existing phrase replaces its
 * list, and clear and get take the same lock.
 */
package com.welrolix.convesationui.structure.providers

import android.text.Spannable
import java.util.concurrent.ConcurrentHashMap

class SuggestionsStorage : Storage {

    private val map = ConcurrentHashMap<String, List<Spannable>>()

    private val syncAid = Any()

    override fun store(phrase: String, suggestions: List<Spannable>) {
        map[phrase] = suggestions
    }

    override fun clear() {
        synchronized(syncAid) {
            map.clear()
        }
    }

    override fun get(phrase: String) = synchronized(syncAid) { map[phrase] }

    override fun isEmpty(): Boolean = map.size == 0
}
