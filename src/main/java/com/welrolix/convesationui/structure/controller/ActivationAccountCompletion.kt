package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.Completion

internal class ActivationAccountCompletion(
    private val account: AccountInfo,
    private val controller: ChatController
) : Completion<AccountInfo> {

    override fun onComplete(result: AccountInfo) {
        // Uses result only when its class is the same as, or a subclass of, the expected
        // account's class. Otherwise the original account is activated.
        if(account.javaClass.isAssignableFrom(result.javaClass)) {
            controller.activateHandler(result)
        } else {
            Log.e("ChatController",
                "!!! provided account is not of expected type. Expected type should be: " +
                        "${account.javaClass}.\nChat will start with default account.")
            controller.activateHandler(account)
        }
    }
}
