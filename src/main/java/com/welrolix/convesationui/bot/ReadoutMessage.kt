/*
 * Builds the spoken form of a chat element. The constructor strips HTML from the element's text
 * and turns its persistent and quick options into ReadoutOption items, each with the item prefix.
 * toReadout then adds a prefix line and the items of each non-empty list after the base readout.
 * Every prefix comes from the companion, so setDefaults must run before messages are built, or the
 * prefixes stay empty.
 */
package com.welrolix.convesationui.bot

import android.content.Context
import android.text.Html
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

/**
 * The text that the text-to-speech engine reads for a chat element: its plain text, then its
 * persistent options and its quick options, each list after its own prefix line.
 */
open class ReadoutMessage(chatElement: ChatElement? = null) : ReadoutOption {

    override var prefix: String = ""
    override var body: String = ""
    override var kind: String = "message"
    open var persistentOptions: List<ReadoutOption>? = null
    open var quickOptions: List<ReadoutOption>? = null
    /**
     * Copied from the companion when the message is made, so a later setDefaults call doesn't
     * change existing messages.
     */
    var persistentPrefix: String? = persistentOptionsPrefix
    var quickPrefix: String? = quickOptionsPrefix

    init {
        chatElement?.let {
            // Markup is stripped, e.g. "<b>Hi</b> there" becomes "Hi there".
            body = Html.fromHtml(it.text).toString()
            // parsePersistent is open and called from init, so an override runs before the
            // subclass's own properties are initialised.
            parsePersistent(it)
            quickOptions = (it as? OptionsChatElement)?.getQuickOptions()?.parseOptions(quickItemPrefix)
        }
    }

    /**
     * Nothing to read: no text and no options.
     */
    fun isEmpty() = body.isBlank() && persistentOptions.isNullOrEmpty() && quickOptions.isNullOrEmpty()

    open fun parsePersistent(element: ChatElement) {
        persistentOptions = (element as? OptionsChatElement)?.getPersistentOptions()?.parseOptions(persistentItemPrefix)
    }

    /**
     * An option with null text or kind reads as an empty string.
     */
    protected fun List<QuickOption>.parseOptions(itemPrefix: String): List<ReadoutOption> = map { option ->
        object : ReadoutOption {
            override var prefix = itemPrefix
            override var body: String = option.text.orEmpty()
            override var kind: String = option.kind.orEmpty()
        }
    }

    override fun toReadout(): String = StringBuilder(super.toReadout()).apply {
        // Persistent options come before quick options. A null or empty list adds neither its
        // prefix line nor any items.
        listOf(persistentPrefix to persistentOptions, quickPrefix to quickOptions).forEach { (listPrefix, options) ->
            options?.takeIf { it.isNotEmpty() }?.let {
                appendLine(listPrefix.orEmptyTrim())
                it.forEach { option -> append(option.toReadout()) }
            }
        }
    }.toString()

    companion object {
        var carouseItemPrefix = ""
        var persistentItemPrefix = ""
        var quickItemPrefix = ""
        var persistentOptionsPrefix = ""
        var quickOptionsPrefix = ""

        /**
         * Takes the prefixes read before items and option lists from the app's strings.
         */
        fun setDefaults(context: Context) {
            carouseItemPrefix = context.getString(R.string.readout_carousel_item_prefix)
            persistentItemPrefix = context.getString(R.string.readout_option_prefix)
            // Persistent and quick items share one item prefix string.
            quickItemPrefix = context.getString(R.string.readout_option_prefix)
            persistentOptionsPrefix = context.getString(R.string.readout_persistent_options_prefix)
            quickOptionsPrefix = context.getString(R.string.readout_quick_options_prefix)
        }
    }
}
