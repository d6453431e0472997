/*
 * Holds an id and payload with an expiry time; -1 means the entry never expires.
 */
package com.welrolix.sdkcore.utils.data

import android.util.Log

class CacheableData @JvmOverloads constructor(val id: String, private val expiration: Long = -1L, val data:Any? = null) {

    private var expired = false

    internal fun setExpired(isExpired: Boolean) {
        this.expired = isExpired
    }

    fun isExpired() = expired

    fun isExpired(now: Long): Boolean {
        // Expiry is sticky: once true, a later call with an earlier now still reports true; e.g.
        // expiration 100 is expired at now 101.
        this.expired = this.expired || expiration != -1L && expiration < now

        val expMsg = if (expiration == -1L) "will not be expired" else "expires in: ${expiration - now}"
        Log.v("DataManager", "id:$id, isExpired = $expired, $expMsg")
        return expired
    }
}
