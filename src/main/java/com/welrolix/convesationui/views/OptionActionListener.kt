/*
 * Callback given the chosen quick option and its index in the list.
 */
package com.welrolix.convesationui.views

import com.welrolix.nanoengine.model.conversation.statement.QuickOption

fun interface OptionActionListener {
    fun onSelected(option: QuickOption, position: Int)
}
