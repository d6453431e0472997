/*
 * Carries an event type, optional data and an optional post-event callback.
 */
package com.welrolix.sdkcore.utils

open class Event @JvmOverloads constructor(val type:String, var data:Any? = null, val postEvent:(()->Unit)? = null) {
}
