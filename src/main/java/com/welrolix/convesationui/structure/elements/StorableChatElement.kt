/*
 * Describes an element in storable form; by default it is storage-ready, has status -1 and has
 * empty text.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.StatementScope

interface StorableChatElement {
    val id: String
    val storageKey: ByteArray
    val type: Int
    val timestamp: Long
    val scope: StatementScope
    val isStorageReady: Boolean
        get() = true
    val status: Int
        get() = -1

    val text: String
        get() = ""
}
