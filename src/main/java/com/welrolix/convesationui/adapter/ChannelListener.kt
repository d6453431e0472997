/*
 * Callback that ChannelsAdapter invokes with the NRChannel of a clicked row.
 */
package com.welrolix.convesationui.adapter

import com.welrolix.nanoengine.model.NRChannel

interface ChannelListener {
    fun onChannelSelected(channel: NRChannel)
}
