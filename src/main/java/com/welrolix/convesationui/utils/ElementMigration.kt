/*
 * Listener for a history migration: onReplace gets each chunk's replacement elements, and onDone,
 * a no-op by default, signals the end.
 */
package com.welrolix.convesationui.utils

import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.history.ChatElementListener

internal interface ElementMigration: ChatElementListener {
    fun onReplace(from: Int, migration: Map<String, StorableChatElement>)
    fun onDone() {}
}
