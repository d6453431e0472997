/*
 * Extension accessors that store chat-related values on a SessionInfo. The application id, last
 * received message id, sender id and new-chat flag go into its configuration, while user profile
 * fields go into its extra data. Getters cast stored values back, so a value of another type
 * stored under the same key makes the cast throw.
 */
@file:JvmName("AsyncSession")

package com.garrilio.core

import com.garrilio.async.core.UserInfo
import com.welrolix.nanoengine.model.conversation.SessionInfo

fun SessionInfo.getApplicationId(): String {
    return getConfiguration("applicationId") as String? ?: ""
}

fun SessionInfo.setApplicationId(value: String) {
    addConfigurations("applicationId" to value)
}

/**
 * Builds a new UserInfo from the session id and reads each profile field under the same extra-data
 * key that setUserInfo writes.
 */
fun SessionInfo.getUserInfo(): UserInfo {
    return UserInfo(id).also {
        it.firstName = getExtraData("first_name") as String?
        it.lastName = getExtraData("last_name") as String?
        it.email = getExtraData("email") as String?
        it.phoneNumber = getExtraData("phone") as String?
        it.countryAbbrev = getExtraData("countryAbbrev") as String?
        it.profilePic = getExtraData("profilePic") as String?
    }
}

/**
 * Also replaces the session id with the user's id, so getUserInfo later returns that id.
 */
fun SessionInfo.setUserInfo(userInfo:UserInfo) {
    id = userInfo.userId
    addExtraData(
        "first_name" to userInfo.firstName,
        "last_name" to userInfo.lastName,
        "email" to userInfo.email,
        "phone" to userInfo.phoneNumber,
        "countryAbbrev" to userInfo.countryAbbrev,
        "profilePic" to userInfo.profilePic
    )
}

var SessionInfo.lastReceivedMessageId:String?
    get() = getConfiguration("lastReceivedMessageId") as String?
    set(value) { addConfigurations("lastReceivedMessageId" to value) }

var SessionInfo.senderId:Long?
    get() = getConfiguration("senderId") as Long?
    set(value) { addConfigurations("senderId" to value) }

var SessionInfo.shouldStartNewChat:Boolean?
    get() = getConfiguration("shouldStartNewChat") as Boolean?
    set(value) { addConfigurations("shouldStartNewChat" to value) }
