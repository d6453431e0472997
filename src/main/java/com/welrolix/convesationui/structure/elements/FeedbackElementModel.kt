/*
 * Adds the selected feedback type to ElementModel; it is null unless an implementer overrides it.
 */
package com.welrolix.convesationui.structure.elements

internal interface FeedbackElementModel : ElementModel {
    val elemSelectedType: String? get() = null
}
