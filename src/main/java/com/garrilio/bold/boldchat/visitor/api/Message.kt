package com.garrilio.bold.boldchat.visitor.api

import java.util.Date

/**
 * A chat message as the server relays it, from the visitor, an operator or the system.
 */
class Message(val messageID: Long, val personType: PersonType, val name: String, val text: String, val created: Date)
