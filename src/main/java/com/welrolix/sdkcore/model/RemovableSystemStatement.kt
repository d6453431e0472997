/*
 * A notifiable system statement whose notification list is supplied as removal notifications. It
 * otherwise passes the same text, scope and timestamp.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

open class RemovableSystemStatement @JvmOverloads constructor(removalNotifications: ArrayList<String>,
                                    text: String,
                                    scope: StatementScope = StatementScope.UnknownScope,
                                    timestamp: Long = SystemUtil.syncedCurrentTimeMillis())
    : NotifiableSystemStatement(removalNotifications, text, scope, timestamp)
