/*
 * Wraps a single nullable string as a value type with data-class equality.
 */
package com.welrolix.sdkcore.utils

data class NStyle constructor(val data: String?)
