package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

class PostChat
/**
 * Constructs a new postChat, filling all appropriate fields from the given `json`.
 *
 * @param json  The Postchat json.
 */
internal constructor(json: JSONObject) : Form(json) {
    // Account and chat are ignored; only the json builds the form.
    @Deprecated("Use PostChat(json:JsonObject) instead")
    constructor(account: Account, chat: Chat, json: JSONObject) : this(json)

    override val trackPrefix: String?
        get() = "Postchat_"
}
