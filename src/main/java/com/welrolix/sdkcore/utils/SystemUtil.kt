/*
 * Supplies timestamps and ids. It has a synchronized, strictly increasing millisecond counter, the
 * raw clock, and random UUID strings.
 */
package com.welrolix.sdkcore.utils

import java.util.UUID

object SystemUtil {

    private var lastMillis: Long = 0

    @Synchronized
    fun syncedCurrentTimeMillis(): Long {
        var result = System.currentTimeMillis()
        // When the clock repeats or moves back, the counter still rises: with lastMillis 5000 and
        // a clock reading of 4998, the result is 5001.
        if(result <= lastMillis) {
            result = lastMillis + 1
        }
        lastMillis = result
        return result
    }

    fun generateTimestamp(): Long{
        return System.currentTimeMillis()
    }

    @Synchronized
    fun generateUniqueId(): String {
        return UUID.randomUUID().toString()
    }

}
