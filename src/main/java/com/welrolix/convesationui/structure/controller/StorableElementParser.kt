/*
 * Turns a list of storable chat elements into some result type; the nested Default hands back the
 * same list unchanged.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.convesationui.structure.elements.StorableChatElement

interface StorableElementParser<TYPE> {

    fun parse(elements: List<StorableChatElement>) : TYPE

    class Default : StorableElementParser<List<StorableChatElement>> {
        override fun parse(elements: List<StorableChatElement>) = elements
    }
}
