package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

/**
 * Pre-Chat / Pre-Chat Survey form.
 */
class PreChat
/**
 * Constructs a new PreChat, filling all appropriate fields from the given `json`.
 *
 * @param json  The Prechat json.
 */
internal constructor(json: JSONObject) : Form(json) {
    // Unlike the base Form, which returns null, this prefix is non-null.
    override val trackPrefix: String?
        get() = "Prechat_"
}
