package com.garrilio

import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.core.Chatter

/**
 * A chat participant as the live chat reports it: who it is (person type and id), its name and
 * picture, and whether it is typing now.
 */
class Typer @JvmOverloads constructor(val personType: PersonType, override var name: String = "") : Chatter {
    var personID: Long = 0
    var isTyping: Boolean = false
    var imageURL: String? = null

    override val avatar: String
        get() = imageURL ?: ""

    override val role: String
        get() = personType.name
}
