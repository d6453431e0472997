package com.welrolix.sdkcore.model

/**
 * Turns data into a result: returned at once, or handed to a callback by parsers that work
 * asynchronously (the callback form does nothing unless a parser overrides it).
 */
interface Parser<T, R> {
    fun parse(data: T): R

    fun parse(data: T, callback: R) {}
}
