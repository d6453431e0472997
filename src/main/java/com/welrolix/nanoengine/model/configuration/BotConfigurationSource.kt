/*
 * Fetches the bot's configuration through the WelroLix API and passes it to the caller's
 * OnResponse. Constructing the source initializes the conversation for the given account first, so
 * the fetch runs on an already initialized singleton. A response without data and any API error
 * both end in response.onError. Errors not coded "configuration_error" are rewrapped before they
 * are passed on.
 */
package com.welrolix.nanoengine.model.configuration

import android.util.Log
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.WelroLix
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.OnResponse
import com.welrolix.sdkcore.utils.network.Response

internal class BotConfigurationSource(account: BotAccount): ConfigurationSource {

    /**
     * Runs once per instance, before fetchConfiguration can be called on it.
     */
    init {
        WelroLix.Instance.initializeConversation(account)
    }


    override fun fetchConfiguration(response: OnResponse<NRConfiguration>) {

        Log.d("NRConversationEngine", "fetchConfigurations ")
        WelroLix.Instance.getAPI().fetchConfiguration(object : OnDataResponse.Defaults<NRConfiguration>() {

            override fun onResponse(cnfResponse: Response<NRConfiguration>) {
                val conf = cnfResponse.data

                // A missing payload is routed through this object's own onError, so it gets the
                // same error handling as API failures.
                if (conf == null) {
                    onError(NRError("configuration_error", "empty_response_error", "configuration data is missing from response"))
                } else {
                    response.onResponse(conf)
                }
            }

            override fun onError(error: NRError) {
               // An error already coded "configuration_error", such as the empty-response one
               // above, is passed on unchanged; any other is wrapped together with its code,
               // description and data.
               val err = if (error.errorCode != "configuration_error") {
                   NRError("configuration_error", error.errorCode, error.description, error.data)
               } else error

                response.onError(err)
            }
        })
    }
}
