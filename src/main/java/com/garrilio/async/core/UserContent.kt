/*
 * Content sent by the user. The timestamp and message id defaults are computed anew for each
 * instance. It can carry user details.
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName
import com.welrolix.sdkcore.utils.SystemUtil

class UserContent(text: String? = null, timestamp: Long = SystemUtil.generateTimestamp(),
                  messageId: String = generateMessageId(), var userInfo: UserInfo? = null) : Content(text, timestamp, messageId) {

    /**
     * Serialized under the JSON key lastReceivedMessageId; stays null until a caller sets it.
     */
    @SerializedName("lastReceivedMessageId")
    var lastReceivedId: String? = null

    override fun toString(): String {
        return super.toString() +
                ", [userInfo:$userInfo], [lastReceivedId:$lastReceivedId]"
    }
}
