package com.welrolix.convesationui.structure.elements

/**
 * Marker interface for a sticky element to define the set of notifications it listens for.
 *
 */
interface StickyElement {

    /**
     * By default listens only for "clear_sticky_element". Implementors can override this to listen
     * for more.
     */
    fun getStickyNotifications() : List<String> = listOf("clear_sticky_element")
}
