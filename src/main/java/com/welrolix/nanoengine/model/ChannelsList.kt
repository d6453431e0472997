package com.welrolix.nanoengine.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.model.deserializers.ChannelListDeserializer

/**
 * Base for responses that list channels: the JSON "rechanneling" array is read by
 * ChannelListDeserializer, and the list, whose entries may be null, starts empty.
 */
open class ChannelsList {
    @SerializedName("rechanneling")
    @JsonAdapter(ChannelListDeserializer::class)
    var channels: List<NRChannel?> = listOf()
}
