package com.welrolix.nanoengine.model

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * An article's content: either the body text itself, or a JSON object holding "body" and an
 * "extraData" object of strings.
 */
class NRQueryResultBody(content: String) {

    val body: String
    val extraData: Map<String, String>?

    init {
        val json = try {
            JsonParser.parseString(content).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: JsonParseException) { null }
        body = json?.get("body")?.asString ?: content
        extraData = json?.getAsJsonObject("extraData")?.entrySet()?.associate { it.key to it.value.asString }
    }
}
