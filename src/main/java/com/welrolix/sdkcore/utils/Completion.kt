package com.welrolix.sdkcore.utils

/**
 * Receives the result of an asynchronous call once it is done.
 */
fun interface Completion<T> {
    fun onComplete(result: T)
}
