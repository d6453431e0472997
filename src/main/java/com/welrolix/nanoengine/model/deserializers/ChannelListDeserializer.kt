/*
 * Turns a JSON array into a list of NRChannel by passing each element, with NRChannel as the
 * target type, through one shared ChannelDeserializer. Null input yields an empty list.
 */
package com.welrolix.nanoengine.model.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.welrolix.nanoengine.model.NRChannel
import java.lang.reflect.Type

class ChannelListDeserializer : JsonDeserializer<List<NRChannel>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<NRChannel>? {
        val deserializer = ChannelDeserializer()
        // asJsonArray throws when the element is not an array, so non-array input fails instead of
        // returning an empty list.
        return json?.asJsonArray?.map { element ->
            deserializer.deserialize(element, NRChannel::class.java, context)
        }?.toList() ?: ArrayList()
    }
}
