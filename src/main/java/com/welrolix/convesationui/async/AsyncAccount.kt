/*
 * Accepts a plain API key or one shaped "async:<applicationId>:<apiKey>". On construction the
 * latter is split into the application id, stored in info, and the key kept as apiKey.
 */
package com.welrolix.convesationui.async

import android.util.Log
import com.garrilio.async.core.UserInfo
import com.garrilio.core.setApplicationId
import com.welrolix.nanoengine.Account

open class AsyncAccount(apiKey: String, applicationId: String = "") : Account(apiKey) {

    companion object {

        /**
         * The whole key must match, and each part only needs non-space characters, so colons
         * inside the key part are allowed.
         */
        private const val AsyncPattern = "^async:\\S+:\\S+"

        internal fun isAsync(key: String): Boolean = key.matches(AsyncPattern.toRegex())

        // "async:<applicationId>:<apiKey>" -> (applicationId, apiKey)
        private fun extractDetails(apiKey: String): Pair<String, String> {
            // With limit 3 any further colons stay in the key, e.g. "async:app:k:x" gives ("app",
            // "k:x").
            val details = apiKey.split(":", limit = 3)
            return Pair(details[1], details[2])
        }

        internal fun getLiveApiKey(key: String): String =
            if (isAsync(key)) extractDetails(key).second else key
    }

    init {
        if (isAsync(apiKey)) {
            try {
                val (appId, actualApiKey) = extractDetails(apiKey)
                info.setApplicationId(appId.ifBlank { null } ?: applicationId)
                this.apiKey = actualApiKey

            } catch (exception: Exception) {
                Log.e("AsyncAccount", "malformed async formatted key")
            }
        } else {
            Log.w("AsyncAccount", "provided apiKey not an async format key")
            info.setApplicationId(applicationId)
        }

        // Runs after either branch, so every new account gets a freshly generated user id.
        info.id = UserInfo.generateDefaultUserId()
    }
}
