/*
 * Carries a notification name plus an optional payload; the class is open so subclasses can extend
 * it.
 */
package com.welrolix.sdkcore.utils

open class Notification @JvmOverloads constructor(val notification: String,
                               val data: Any? = null)
