/*
 * Configuration source whose fetchConfiguration defers entirely to the ConfigurationSource
 * default, passing the response callback through unchanged.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.model.configuration.ConfigurationSource
import com.welrolix.sdkcore.utils.network.OnResponse

internal class BoldConfigurationSource: ConfigurationSource {
    override fun fetchConfiguration(response: OnResponse<NRConfiguration>) {
        super.fetchConfiguration(response)
    }
}
