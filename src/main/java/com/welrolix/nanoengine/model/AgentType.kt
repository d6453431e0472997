package com.welrolix.nanoengine.model

/**
 * Who answers in a chat element.
 */
enum class AgentType { None, Bot, Live, Bold }
