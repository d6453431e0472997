/*
 * Evicts entries that report expired at time now and returns the same cache for chaining.
 */
@file:JvmName("DataManagerKt")

package com.welrolix.sdkcore.utils.data

import android.util.Log
import android.util.LruCache

internal fun LruCache<String, CacheableData>.clearExpired(now: Long): LruCache<String, CacheableData> {
    Log.v("DataManager", "starting clearExpired ..")
    // Filters a snapshot copy so removals don't alter the map being iterated.
    val expiredToRemove = snapshot().filterValues { entry-> entry.isExpired(now) }
    expiredToRemove.forEach {
        Log.d("DataManager", "clearExpired: removing = ${it.key}")
        remove(it.key)
    }
    return this
}
