package com.welrolix.nanoengine.model

import androidx.annotation.IntDef
import com.google.gson.GsonBuilder
import com.welrolix.nanoengine.model.deserializers.ChannelDeserializer

object Channels {

    const val None = 0
    const val Ticket = 1
    const val Chat = 3
    const val URL = 4
    const val PhoneNumber = 5

    /**
     * Only Chat and PhoneNumber have subclasses. Ticket, URL, None and unknown codes all map to
     * NRChannel.
     */
    fun getClassType(channelType: Int): Class<out NRChannel> {

        return when (channelType) {
            Chat -> ChatChannel::class.java
            PhoneNumber -> PhoneChannel::class.java
            else -> NRChannel::class.java
        }
    }

    /**
     * Source retention makes these codes a compile-time check only. Code 2 is not among them.
     */
    @IntDef(Channels.None, Channels.Ticket, Channels.Chat, Channels.URL, Channels.PhoneNumber)
    @Target(
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER,
        AnnotationTarget.FIELD,
        AnnotationTarget.VALUE_PARAMETER
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class ChannelType


    /**
     * Deserializes a JSON string into an [NRChannel], using [ChannelDeserializer]
     * to pick the concrete channel type.
     *
     * @param json the string from which the channel is to be deserialized
     * @return the deserialized channel
     *
     */
    @JvmStatic
    fun deserialize(json: String): NRChannel =
        GsonBuilder().registerTypeHierarchyAdapter(NRChannel::class.java, ChannelDeserializer())
            .create().fromJson(
                json, NRChannel::class.java
            )
}
