/*
 * Base Gson-mapped channel whose type is parsed from its string channel field, falling back to
 * None for anything unrecognised. That type picks the display name used when buttonText is empty
 * and the key looked up in the channel rules for isEnabled. Extra data is set separately and
 * rendered back as a JSON-like object string.
 */
package com.welrolix.nanoengine.model

import android.text.TextUtils
import com.welrolix.nanoengine.model.coremodel.ChannelsBase
import com.welrolix.sdkcore.utils.getValueOrDefault

open class NRChannel : ChannelsBase() {

    val channel: String? = null
    val actionEsc: String? = null
    val name: String? = null
    val buttonText: String = ""
    val description: String? = null
    val thankYouMessage: String? = null
    val showInArticle: String? = null
    val scriptContent: String? = null
    val contactForms: String? = null

    var icon: String? = null
    var linkUrl: String? = null
    private var extraData: Map<String, String>? = null

    @Channels.ChannelType
    open fun getChannelType(): Int {
        // For example "3" gives Chat, while "2", "abc" or a null channel all leave None.
        var channelType: Int = Channels.None
        try {
            this.channel?.let { val channelTypeInt = it.toInt()
                when (channelTypeInt) {
                    Channels.Ticket,
                    Channels.Chat,
                    Channels.URL,
                    Channels.PhoneNumber -> channelType = channelTypeInt
                }
            }
        } catch (e: NumberFormatException) {
            //ignored, leaving channel type as None
        }
        return channelType
    }

    /**
     * Only Ticket gets a name here; other types yield "" unless a subclass overrides this.
     */
    open fun getChannelTypeName() = try {
        when (getChannelType()) {
            Channels.Ticket -> "Ticket"
            else -> ""
        }
    } catch (e: NumberFormatException) {
        ""
    }

    override fun isEnabled(channelRules: Map<Int, Boolean>): Boolean {

        // Looks up the rule keyed by this channel's type, with true passed as the default.
        return channelRules.getValueOrDefault(getChannelType(), true)
    }

    fun setExtraData(extraData: Map<String, String>) {
        this.extraData = extraData
    }

    fun getExtraData(): String {
        // With no extra data set, the result is an empty string, not "{}".
        return if (extraData == null) {
            ""

        } else {

            // Entries are written as "key": "value", pairs without escaping, so {a=1, b=2} becomes
            // {"a": "1","b": "2"} and an empty map gives {}.
            val rawString = buildString {
                var formatedOption: String
                append("{")
                extraData!!.map { option ->
                    formatedOption = String.format("\"%s\": \"%s\",", option.key, option.value)
                    append(formatedOption)
                }
                // drop the trailing comma, if any entry was written
                if (extraData!!.isNotEmpty()) deleteCharAt(length - 1)
            }
            rawString.plus("}")
        }
    }

    override fun getText(): String? {

        // An empty buttonText falls back to the type name, e.g. "Ticket", or "" for a URL channel.
        return if (TextUtils.isEmpty(buttonText))
            getChannelTypeName() else buttonText
    }
}
