/*
 * Adds predicate-based element removal to element handling; the default body removes nothing.
 */
package com.welrolix.convesationui.structure.handlers

import com.welrolix.convesationui.structure.elements.ChatElement

interface FeedbackElementHandler : ChatElementHandler {
    fun removeElements(predicate: (ChatElement) -> Boolean) {
    }
}
