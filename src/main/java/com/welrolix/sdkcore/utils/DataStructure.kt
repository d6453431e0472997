/*
 * Pairs optional data with an optional error, both null by default.
 */
package com.welrolix.sdkcore.utils

open class DataStructure<T> @JvmOverloads constructor(var data: T? = null, var error: NRError? = null)
