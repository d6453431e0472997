/*
 * Adds SessionInfo properties stored either as configurations (chatId, skipPrechat, Secured) or as
 * extra data (language, department), plus visitorId kept in the string id, and mirrors several of
 * them through the LiveSession object for Java callers.
 */
package com.garrilio.core

import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.sdkcore.utils.getAs

/**
 * NRCore -> OpenChat : Used to save the OpenChat required information from the [SessionInfo].
 */

var SessionInfo.chatId:Long
    get() = getConfiguration("chatId") ?: 0
    set(value) {
        addConfigurations("chatId" to value)
    }

/**
 * Reads the string id as a Long and gives 0 when id is empty; for example, id "42" yields 42, and
 * the setter writes the number back as text.
 */
var SessionInfo.visitorId: Long
    get() = id.takeIf { it.isNotEmpty() }?.toLong() ?: 0
    set(value) {id = value.toString()}


var SessionInfo.skipPrechat :Boolean
    get() = getConfiguration("skipPrechat") ?: false
    set(value) {
        addConfigurations("skipPrechat" to value)
    }

var SessionInfo.language:String?
    get() = getExtraData("language")
    set(value) {
        addExtraData("language" to value)
    }

/**
 * A missing department reads as 0, so this getter never yields null despite its nullable type.
 */
var SessionInfo.department:Long?
    get() = getExtraData<Long>("department").getAs() ?: 0
    set(value) {
        addExtraData("department" to value)
    }

var SessionInfo.securedInfo:String?
    get() = getConfiguration("Secured")
    set(value) {
        addConfigurations("Secured" to value)
    }

/**
 * The same values for callers that read them Java-style, e.g. LiveSession.getVisitorId(info).
 */
object LiveSession {
    fun getVisitorId(info: SessionInfo) = info.visitorId
    fun setVisitorId(info: SessionInfo, value: Long) { info.visitorId = value }
    fun setChatId(info: SessionInfo, value: Long) { info.chatId = value }
    fun getSkipPrechat(info: SessionInfo) = info.skipPrechat
    fun setSkipPrechat(info: SessionInfo, value: Boolean) { info.skipPrechat = value }
    fun getLanguage(info: SessionInfo) = info.language
    fun getSecuredInfo(info: SessionInfo) = info.securedInfo
}
