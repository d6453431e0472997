/*
 * Read-only article contract: id plus nullable title, channels, body and feedback flag.
 */
package com.welrolix.convesationui.fragments

import com.welrolix.nanoengine.model.ChannelsList

interface Article {
    val id : Long
    val title: String?
    val channels: ChannelsList?
    val body: String?
    val isFeedbackEnabled : Boolean?
}
