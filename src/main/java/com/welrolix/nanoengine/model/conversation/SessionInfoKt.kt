@file:JvmName("SessionInfoKt")

package com.welrolix.nanoengine.model.conversation

/**
 * Gets if session is text only.
 */
var SessionInfo.isTextOnly: Boolean
    get() = this.getConfiguration<Boolean?>("isTextOnly") ?: false
    set(value) { addConfigurations( "isTextOnly" to value)}

/**
 * Gets provider configuration.
 */
var SessionInfo.providerConfig: String
    get() = this.getConfiguration<String?>("providerConfig") ?: ""
    set(value) { addConfigurations("providerConfig" to value)}

/**
 * Gets chat id of consumer, by default it's 0.
 */
@Deprecated(
    "Property was relocated to LiveSession file",
    ReplaceWith("SessionInfo.chatId", "com.garrilio.core.LiveSession")
)
/**
 * Stored under "chatId" in the configurations. Reads 0 until set.
 */
var SessionInfo.chatId: Long
    get() = getConfiguration<Long?>("chatId") ?: 0
    set(value) { addConfigurations("chatId" to value)  }

/**
 * Gets application id.
 */
@Deprecated(
    "Property was relocated to LiveSession file",
    ReplaceWith("applicationId", "com.garrilio.core.LiveSession")
)
/**
 * Reads an empty string until set.
 */
var SessionInfo.applicationId: String
    get() = getConfiguration<String?>("applicationId") ?: ""
    set(value) { addConfigurations("applicationId" to value) }

/**
 * Gets visitor id(session id), by default it's 0.
 */
@Deprecated(
    "Property was relocated to LiveSession file",
    ReplaceWith("visitorId", "com.garrilio.core.LiveSession")
)
/**
 * Derived from id: "" gives 0 and "42" gives 42. A non-numeric id throws NumberFormatException.
 * Setting this overwrites id.
 */
var SessionInfo.visitorId: Long
    get() =
        if (id.isEmpty()) 0 else id.toLong()
    set(value) { id = value.toString() }



/**
 * Gets if prechat page should be skipped, by default it's false.
 */
@Deprecated(
    "Property was relocated to LiveSession file",
    ReplaceWith("skipPrechat", "com.garrilio.core.LiveSession")
)
/**
 * Reads false until set.
 */
var SessionInfo.skipPrechat: Boolean
    get() = getConfiguration<Boolean?>("skipPrechat") ?: false
    set(value) { addConfigurations( "skipPrechat" to value) }
