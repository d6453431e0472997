/*
 * Marker type for system-message element models; it adds no members.
 */
package com.welrolix.convesationui.structure.elements

internal interface SystemMessageElementModel : ElementModel
