package com.welrolix.sdkcore.model

/**
 * Turns data into a result of type [R], either returned or handed to a callback of that type.
 */
interface Parser<T, R> {
    fun parse(data: T): R

    fun parse(data: T, callback: R) {}
}
