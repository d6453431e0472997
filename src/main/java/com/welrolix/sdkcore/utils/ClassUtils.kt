/*
 * Offers a lazy-style factory for reassignable MutableLazy property delegates.
 */
package com.welrolix.sdkcore.utils

fun <T> lazyM(initializer: () -> T) = MutableLazy(initializer)
