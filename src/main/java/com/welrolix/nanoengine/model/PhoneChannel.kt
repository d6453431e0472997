/*
 * A PhoneNumber channel, named "Phone", holding its phone number.
 */
package com.welrolix.nanoengine.model

class PhoneChannel: NRChannel() {

    override fun getChannelType() = Channels.PhoneNumber

    override fun getChannelTypeName() = "Phone"

    val phoneNumber: String? = null
}
