/*
 * Exposes carousel items for an incoming element and fixes its type to the carousel constant.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.MultiAnswerItem

interface CarouselElementModel : IncomingElementModel {

    val elemCarouselItems : List<MultiAnswerItem>

    override val elemType: Int
    get() = ChatElement.CarouselElement
}
