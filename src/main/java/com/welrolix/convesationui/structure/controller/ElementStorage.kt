/*
 * Keyed storage contract whose defaults do nothing: writes are ignored, get returns null and
 * getRange returns an empty list.
 */
package com.welrolix.convesationui.structure.controller

interface ElementStorage<ID, ELEMENT> {

    fun store(id: ID, element: ELEMENT) {}

    fun update(id: ID, element: ELEMENT) {}

    fun remove(id: ID) {}

    fun get(id: ID): ELEMENT? = null

    fun getRange(start: Int = 0, end: Int = -1): List<ELEMENT> = emptyList()

    fun clear() {}
}
