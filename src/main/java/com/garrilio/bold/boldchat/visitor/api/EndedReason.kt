package com.garrilio.bold.boldchat.visitor.api

/**
 * Who or what ended a live chat. Only Operator and Visitor endings finish the chat on the server.
 */
enum class EndedReason {
    Unknown, Visitor, Operator, App, Disconnected
}
