package com.welrolix.nanoengine.model.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import java.lang.reflect.Type

/**
 * Reads the server's conversation settings by field name; a missing or non-object value gives
 * the defaults.
 */
class ConversationSettingsDeserializer : JsonDeserializer<ConversationSettings> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ConversationSettings {
        if (json == null || !json.isJsonObject) return ConversationSettings()
        // A plain Gson, so this deserializer is not re-entered.
        return Gson().fromJson(json, ConversationSettings::class.java)
    }
}
