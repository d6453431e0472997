package com.welrolix.nanoengine.model.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.welrolix.nanoengine.model.Channels
import com.welrolix.nanoengine.model.NRChannel
import java.lang.reflect.Type

/**
 * Picks the channel class by the "channel" type code (Chat, PhoneNumber, else NRChannel).
 */
class ChannelDeserializer : JsonDeserializer<NRChannel> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NRChannel {
        val channelType = json?.takeIf { it.isJsonObject }?.asJsonObject?.get("channel")
                ?.takeIf { !it.isJsonNull }?.asString?.toIntOrNull() ?: Channels.None
        // A plain Gson, so this deserializer is not re-entered.
        return Gson().fromJson(json, Channels.getClassType(channelType))
    }
}
