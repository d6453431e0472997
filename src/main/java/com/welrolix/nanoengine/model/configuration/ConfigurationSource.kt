/*
 * Declares the configuration fetch; by default it answers at once with a new NRConfiguration.
 */
package com.welrolix.nanoengine.model.configuration

import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.sdkcore.utils.network.OnResponse

interface ConfigurationSource {

    fun fetchConfiguration(response: OnResponse<NRConfiguration>) {
        response.onResponse(NRConfiguration())
    }
}
