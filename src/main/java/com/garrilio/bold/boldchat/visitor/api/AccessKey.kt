/*
 * Splits an access key on colons into an account id and an optional server set when an AccessKey
 * is built.
 */
package com.garrilio.bold.boldchat.visitor.api

import android.util.Log

class AccessKey internal constructor(val key:String) {

    var accountId:Long
        private set
    var serverSet:String?
        private set

    init {
        val parsed = parseKey(key)
        accountId = parsed.first
        serverSet = parsed.second
    }

    companion object {
        fun parseKey(key: String): Pair<Long, String?> {

            val parts = key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // A missing or non-numeric first part logs an error and gives account id 0.
            val accountId = parts.getOrNull(0)?.toLongOrNull() ?: run {
                Log.e("AccessKey", "Malformed accessKey, can't obtain accountId")
                0L
            }
            // Trailing empty parts are dropped before counting, so "5:a:b:x" gives "-x" but
            // "5:a:b:" gives null.
            val serverSet = if (parts.size >= 4) "-${parts[3]}" else null

            return accountId to serverSet
        }
    }
}
