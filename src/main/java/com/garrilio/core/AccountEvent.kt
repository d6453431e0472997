/*
 * Event carrying an AccountInfo as its data, which the account property casts back.
 */
package com.garrilio.core

import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.Event

class AccountEvent(account: AccountInfo) : Event("data", account){
    val account:AccountInfo
        get() = data as AccountInfo
}
