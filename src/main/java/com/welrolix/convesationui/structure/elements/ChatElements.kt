/*
 * Maps a statement scope to the deprecated AgentType: bot, handover and Bold scopes become Bot,
 * Live and Bold, and every other scope becomes None. Java sees it on class ChatElements.
 */
@file:JvmName("ChatElements")

package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.AgentType
import com.welrolix.sdkcore.model.StatementScope

@Deprecated("AgentType was deprecated and is not in use.", ReplaceWith("StatementScope",
    "com.welrolix.sdkcore.model.StatementScope"))
fun StatementScope.agentType(): AgentType {
    return when(this) {
        StatementScope.NanoBotScope -> AgentType.Bot
        StatementScope.HandoverScope -> AgentType.Live
        StatementScope.BoldScope -> AgentType.Bold
        else -> AgentType.None
    }
}
