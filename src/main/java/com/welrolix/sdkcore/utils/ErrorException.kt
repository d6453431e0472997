/*
 * Wraps an NRError in an exception so it can be thrown.
 */
package com.welrolix.sdkcore.utils

class ErrorException(val error: NRError) : Exception()
