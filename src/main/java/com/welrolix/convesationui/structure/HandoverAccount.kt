/*
 * An Account whose info.providerConfig takes the given value, with null stored as an empty string.
 */
package com.welrolix.convesationui.structure

import com.welrolix.nanoengine.Account
import com.welrolix.nanoengine.model.conversation.providerConfig

class HandoverAccount(providerConfig: String? = ""): Account("") {
    init {
        info.providerConfig = providerConfig ?: ""
    }
}
