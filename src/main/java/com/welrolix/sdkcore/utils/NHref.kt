/*
 * Wraps a nullable data string in a value-comparable data class.
 */
package com.welrolix.sdkcore.utils

data class NHref(val data: String?)
