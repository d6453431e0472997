/*
 * Holds a request id, URL and cacheable flag; logs by id, else URL.
 */
package com.welrolix.sdkcore.utils.network

open class Request protected constructor(val requestId: String?, var url: String, var isCacheable: Boolean = false) {

    fun logId(): String {
        return (requestId ?: url)
    }
}
