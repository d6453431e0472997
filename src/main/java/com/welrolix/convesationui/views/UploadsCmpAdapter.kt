/*
 * Adds notification styling hooks to the floating-text adapter; their default bodies do nothing,
 * so implementers override only what they use.
 */
package com.welrolix.convesationui.views

import com.welrolix.nanoengine.model.configuration.StyleConfig

interface UploadsCmpAdapter: FloatingTextCmpAdapter<Unit> {
    fun notificationsTextStyle(styleConfig: StyleConfig){}
    fun notificationsGravity(gravity: Int){}
    /**
     * Reads false and discards writes unless overridden, because an interface property cannot hold
     * a backing field.
     */
    var showNotifications: Boolean
       get() = false
       set(value) {}

    // Adapter that relies on the default implementations only
    open class Defaults : UploadsCmpAdapter
}
