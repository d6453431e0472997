package com.welrolix.nanoengine.model.configuration

import com.welrolix.nanoengine.AccountInfo

/**
 * Gives the configuration source that fits an account.
 */
interface ConfigurationSourceFactory {
    fun create(account: AccountInfo): ConfigurationSource
}
