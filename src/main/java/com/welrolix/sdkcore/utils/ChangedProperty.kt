package com.welrolix.sdkcore.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Use it as a delegate that will inform when a value has changed.
 * For example:
 *
 * val mapper by ChangedProperty<T>()
 */
class ChangedProperty<T> : ReadWriteProperty<Any?, T> {
    /**
     * Becomes true on any assignment, even of an equal value, and is never reset here.
     */
    var changed: Boolean = false
    var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        changed = true
        this.value = value
    }

}
