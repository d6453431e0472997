/*
 * Deprecated visitor identity type that stores a numeric visitor id as a SessionInfo.
 */
package com.garrilio.bold

import com.welrolix.nanoengine.model.conversation.SessionInfo

@Deprecated(message = "Replaced with SessionInfo in BoldAccuont",
            replaceWith = ReplaceWith("Please use SessionInfo instead",
                                                imports = ["com.welrolix.nanoengine.model.conversation.SessionInfo"]),
            level =  DeprecationLevel.WARNING)
/**
 * The id is passed to SessionInfo as its decimal string, so the default 0 becomes "0".
 */
class VisitorInfo(visitorId: Long = 0): SessionInfo(visitorId.toString())
