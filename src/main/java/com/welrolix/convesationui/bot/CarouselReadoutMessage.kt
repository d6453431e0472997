/*
 * Builds a spoken-readout message for a carousel element, where each carousel item becomes a
 * nested ReadoutMessage stored in persistentOptions. parsePersistent replaces those options only
 * when the element is a CarouselChatElement with items. setPrefixToItemsOptions then gives every
 * nested item the same persistent prefix.
 */
package com.welrolix.convesationui.bot

import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem

class CarouselReadoutMessage(chatElement: ChatElement?) : ReadoutMessage(chatElement) {

    constructor() : this(null)

    /**
     * Each item reads as its title, a dash, then its subtitle, so title Plans and subtitle Monthly
     * give Plans-Monthly. Each item's own persistent options are parsed with persistentItemPrefix,
     * and it has no quick options.
     */
    private fun createItems(carouselItems: List<MultiAnswerItem>): List<ReadoutMessage> {
         return carouselItems.map {
             object : ReadoutMessage() {
                 override var body = it.title + "-" + it.subtitle
                 override var kind: String = "other"
                 override var prefix = carouseItemPrefix
                 override var persistentOptions: List<ReadoutOption>? =
                     it.persistentOptions?.parseOptions(persistentItemPrefix)
                 override var quickOptions: List<ReadoutOption>? = emptyList()
             }
         }
    }

    fun setPrefixToItemsOptions(prefix:String?) {
        persistentOptions?.forEach {
            (it as? ReadoutMessage)?.persistentPrefix = prefix
        }
    }

    override fun parsePersistent(element: ChatElement) {
        (element as? CarouselChatElement)?.items?.apply {
            persistentOptions = createItems(this)
        }
    }
}
