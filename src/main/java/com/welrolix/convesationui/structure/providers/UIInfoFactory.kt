/*
 * Produces the ViewInfo, a layout plus optional view id, on request.
 */
package com.welrolix.convesationui.structure.providers

interface UIInfoFactory {
    fun info(): ViewInfo
}
