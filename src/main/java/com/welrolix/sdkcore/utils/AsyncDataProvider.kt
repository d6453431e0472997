package com.welrolix.sdkcore.utils

/**
 * Provides data asynchronously: asked with [params], it answers through [responseData].
 */
interface AsyncDataProvider<T, R> {
    fun provide(params: T, responseData: Completion<R>)
}
