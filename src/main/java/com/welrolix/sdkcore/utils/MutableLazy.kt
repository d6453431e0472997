package com.welrolix.sdkcore.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * MutableLazy is similar to the built-in lazy initializer, but with the ability to reassign the
 * value after its initialization.
 */
class MutableLazy<T>(val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    @Volatile
    private var prop: Any? = Uninitialized


    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {

        // The unlocked check skips locking once set; the recheck inside the lock keeps initializer
        // to one call.
        if (prop == Uninitialized) {

            synchronized(this) {
                if (prop == Uninitialized) {
                    prop = initializer()

                }
                return prop as T
            }
        }

        return prop as T
    }

    /**
     * Assigning before the first read means the initializer never runs.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Note that thread safety here is iffy. If one thread goes via setValue and another via getValue it might not result in a single update
        synchronized(this) { prop = value }
    }


    /**
     * Private sentinel, so a stored null still counts as initialized.
     */
    private object Uninitialized
}
