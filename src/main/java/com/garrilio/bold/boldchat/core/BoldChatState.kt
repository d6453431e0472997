package com.garrilio.bold.boldchat.core

/**
 * States of a live chat session. The order counts: the pinger runs while the state is not past
 * ChatActive.
 */
enum class BoldChatState {
    Idle, InitialLoading, PreChat, Created, ChatActive, ChatEnding, ChatInactive, PostChat,
    UnavailableChat, Reconnecting, Finished, Error
}
