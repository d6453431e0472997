/*
 * Holds one nullable switch for multiple offline requests; null means unset.
 */
package com.welrolix.nanoengine.model.configuration

class OfflineSettings(
    var enableMultiRequest:Boolean? = null
)
