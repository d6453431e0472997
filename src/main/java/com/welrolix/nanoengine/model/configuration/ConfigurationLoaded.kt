package com.welrolix.nanoengine.model.configuration

import com.welrolix.sdkcore.utils.DataStructure

/**
 * Told when a configuration fetch ends: data is whether a configuration is in place, error the
 * failure if any.
 */
interface ConfigurationLoaded {
    fun onComplete(result: DataStructure<Boolean>)
}
