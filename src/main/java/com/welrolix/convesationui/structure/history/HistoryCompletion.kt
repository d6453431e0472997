/*
 * Completion for history loads, typed as a List of ChatElement with Java wildcards suppressed.
 */
package com.welrolix.convesationui.structure.history

import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.sdkcore.utils.Completion

interface HistoryCompletion: Completion<@JvmSuppressWildcards List<ChatElement>>
