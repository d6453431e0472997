/*
 * Holds per-session connection settings: credentials and user info come from construction, and
 * update later fills the endpoint, outgoing channel and brandings from an AsyncConfigResponse.
 */
package com.garrilio.async.core

class AsyncDetails (var apiKey:String,
                    var appId:String,
                    var userInfo: UserInfo){

    /**
     * Secondary constructor wraps the bare user id in a new UserInfo.
     */
    constructor(apiKey:String,
                appId:String,
                userId:String): this(apiKey = apiKey, appId = appId, userInfo = UserInfo(userId))

    var language:String? = null
    var domainPostfix: String = ""
    var stompEndpoint: String = ""
    var outgoingChannel: String? = null
    var shouldStartNewChat: Boolean = true
    var senderId: Long? = null
    var enableHeartBeat: Boolean = false
    var brandings: Map<String, String> = emptyMap()
    var lastReceivedId: String? = null
    var ackTimeout: Long = 6000L

    fun update(config: AsyncConfigResponse) {
        // A missing stompUrl becomes an empty string, matching the field's non-null default.
        stompEndpoint = config.stompUrl.orEmpty()
        outgoingChannel = config.outgoingTopicId
        brandings = config.brandings
    }

    companion object {
        const val DomainEnvironment = "domainEnvironment"
        const val DomainPostfix = "domainPostfix"
    }

    /**
     * Only senderId and user id are printed, so apiKey and appId are not part of this text.
     */
    override fun toString(): String = "AsyncDetails: [senderId:$senderId], [userId:${userInfo.userId}]"
}
