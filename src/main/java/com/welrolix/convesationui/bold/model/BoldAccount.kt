/*
 * Gives an Account helpers to add, read and remove extra data entries on its info and to mark
 * prechat as skipped, and reports an NRError from validate when apiKey is empty.
 */
package com.welrolix.convesationui.bold.model

import com.garrilio.core.LiveSession
import com.welrolix.nanoengine.Account
import com.welrolix.sdkcore.utils.NRError

open class BoldAccount(apiKey: String = "") : Account(apiKey){

    fun addExtraData(vararg data: Pair<String, Any?>){
        info.addExtraData(*data)
    }

    fun <T> getExtraData(dataKey: String): T? = info.getExtraData(dataKey)

    fun skipPrechat(){
        LiveSession.setSkipPrechat(info, true)
    }

    fun removeExtraData(dataKey: String){
        info.removeExtraData(dataKey)
    }

    override fun toString(): String {
        return "BoldAccount:${info}"
    }

    /**
     * A null result means the account is valid; only an empty apiKey yields an error.
     */
    override fun validate(): NRError? {
        return if (apiKey.isEmpty())
            NRError("statement_error", "missing_params_error", "Chat can't be activated due to missing apiKey")
        else null
    }
}
