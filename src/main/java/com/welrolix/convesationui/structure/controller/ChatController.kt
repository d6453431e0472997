package com.welrolix.convesationui.structure.controller

import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.sdkcore.model.StatementScope

private const val TAG_ChatController = "ChatController"

/**
 * Each scope in defaults overwrites that scope's setting. An empty map changes nothing.
 */
private fun ConversationSettings.mergeChatLogRequestEnalability(defaults: Map<StatementScope, Boolean>) {
    defaults.forEach { (scope, enabled) ->
        enableChatLogRequest(scope, enabled, false)
    }
}
