/*
 * Holds the options attached to a statement: quick options, which are replaced on each turn, and
 * persistent options, both filled from JSON by Gson or by fluent setters. The has* checks read
 * only the kind of the first quick option and feed getOptionsKind, which gives persistent options
 * priority. persistInlineOptions moves inline-choice quick options into the persistent list, but
 * only when that list is still empty.
 */
package com.welrolix.nanoengine.model.conversation.statement

import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.NRChannel

open class ResponseOptionsHandler {

    @SerializedName("quickOptions")
    var quickOptions: List<QuickOption>?=null
        private set

    /**
     * Gson also fills this list from a JSON field named "options".
     */
    @SerializedName(value="persistentOptions", alternate = ["options"])
    var persistentOptions: List<QuickOption>?=null

    fun withQuickOptions(quickOpts: List<QuickOption>?): ResponseOptionsHandler {
        this.quickOptions = quickOpts
        return this
    }

    fun withPersistentOptions(persistentOpts: List<QuickOption>?): ResponseOptionsHandler {
        this.persistentOptions = persistentOpts
        return this
    }

    fun hasQuickOptions(): Boolean = !quickOptions.isNullOrEmpty()

    fun hasPersistentOptions(): Boolean = !persistentOptions.isNullOrEmpty()

    /**
     * Only the first quick option is checked, so a list of [channel, inlineChoice] counts as
     * channel options, not inline ones.
     */
    fun hasInlineOptions() = hasQuickOptions() && quickOptions?.get(0)?.kind.equals("inlineChoice")
    fun hasChannelOptions() = hasQuickOptions() && quickOptions?.get(0)?.kind.equals("channel")

    /**
     * Moves the inline choice quick options to the persistent options,
     * if no persistent options are set yet.
     */
    fun persistInlineOptions() {

        // Persistent options that are already set are kept, and the quick options stay untouched.
        if (persistentOptions.isNullOrEmpty()) {

            val otherQuickOptions = mutableListOf<QuickOption>()
            quickOptions?.let { options ->

                val persistentInlineOptions = options.run {
                    // Options are split by kind with order kept: for example, kinds [inlineChoice,
                    // channel, inlineChoice] leave the channel option in quickOptions and move the
                    // two inline choices to persistentOptions.
                    otherQuickOptions.addAll(filter { it.kind != "inlineChoice" })
                    filter { it.kind == "inlineChoice" }
                }

                persistentOptions = persistentInlineOptions
                quickOptions = otherQuickOptions

            }
        }
    }

    fun hasOptions() = hasInlineOptions() || hasPersistentOptions() || hasQuickOptions()

    fun getOptionsKind() = when {

        // Any persistent options make the kind "other", whatever kinds the entries have.
        hasPersistentOptions() -> "other"
        hasQuickOptions() -> when {
            hasInlineOptions() -> "inlineChoice"
            hasChannelOptions() -> "channel"
            else -> "other"
        }
        else -> "none"
    }

    fun findFirstChannel(channelType: Int): NRChannel? {
        return quickOptions?.run {

            // Returns the channel of the first matching option, or null when there are no quick
            // options or no option matches.
            val channel = find { it.nRchannel?.getChannelType() == channelType }
            channel?.nRchannel
        }
    }
}

fun List<QuickOption>.getChannels() = ChannelsList().apply {
    // Options with no channel are dropped, and the rest keep their order.
    channels = filter { it.nRchannel!= null }.map { it.nRchannel }.toList()
}
