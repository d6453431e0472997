/*
 * Keeps values of any type under string keys in an in-memory map, casting reads to the caller's
 * expected type and logging each write.
 */
package com.welrolix.convesationui.structure.handlers

import android.util.Log

class StateStorage {

    private val storage:MutableMap<String, Any> = mutableMapOf()

    // When the key is missing, a non-null default is stored and returned
    fun <T> get(key:String, default: T? = null):T?{
        return storage[key] as T? ?: default?.let {
            storage[key] = it
            return default
        }
    }

    fun remove(key: String){
        storage.remove(key)
    }

    fun add(key:String, value:Any){
        Log.v("storage", "storing $key, $value")
        storage[key] = value
    }

    fun clear(){
        storage.clear()
    }
    /**
     * True only when the key is present and its value equals one of the given values, e.g. stored
     * "live" checked against ("chat", "live") gives true; a missing key gives false.
     */
    fun matchesAny(key:String, vararg others: Any): Boolean {
        return storage[key]?.let { others.contains(it) }?:false
    }

}
