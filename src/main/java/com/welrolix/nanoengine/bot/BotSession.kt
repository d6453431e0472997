/*
 * Exposes the session's welcome message as a property backed by its "welcomeMessage" configuration
 * entry.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.nanoengine.model.conversation.SessionInfo

var SessionInfo.welcomeMessage: String?
    get() { return getConfiguration("welcomeMessage") as String? }
    set(value){ addConfigurations("welcomeMessage" to value) }
