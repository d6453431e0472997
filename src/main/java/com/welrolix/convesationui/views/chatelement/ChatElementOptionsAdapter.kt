/*
 * Merges a QuickOption container with ElementOptionsHandler into a single type for option views.
 */
package com.welrolix.convesationui.views.chatelement

import com.welrolix.convesationui.views.OptionsContainer
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

interface ChatElementOptionsAdapter: OptionsContainer<QuickOption>, ElementOptionsHandler {
}
