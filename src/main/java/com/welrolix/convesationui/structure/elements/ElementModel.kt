/*
 * A read-only view of an element's content, scope, timestamp and type; the type is -1 unless an
 * implementer overrides it.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.StatementScope

interface ElementModel {
    val elemContent: String?
    val elemScope: StatementScope
    val elemTimestamp: Long
    val elemType: Int get() = -1
}
