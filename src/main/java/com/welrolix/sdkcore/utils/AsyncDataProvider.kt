package com.welrolix.sdkcore.utils

/**
 * A host-side provider asked for data [R] for the given params [P]; it answers through the
 * callback, now or later.
 */
interface AsyncDataProvider<P, R> {
    fun provide(params: P, callback: Completion<R>)
}
