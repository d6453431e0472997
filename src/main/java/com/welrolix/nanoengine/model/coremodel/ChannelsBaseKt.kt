/*
 * Copies the channel list and drops each channel whose isEnabled check fails; null rules keep
 * every channel.
 */
package com.welrolix.nanoengine.model.coremodel

private fun <T : ChannelsBase> filterChannels(channels: List<T>, channelRules: Map<Int, Boolean>? = null) = channels.toMutableList().apply {
    if (channelRules != null) listIterator().run {
        while (hasNext()) if (!next().isEnabled(channelRules)) remove()
    }
}
