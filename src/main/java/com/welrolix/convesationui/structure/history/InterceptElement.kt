/*
 * Lets an implementer claim an element model. By default, intercept returns false, so nothing is
 * claimed.
 */
package com.welrolix.convesationui.structure.history

import com.welrolix.convesationui.structure.elements.ElementModel

interface InterceptElement{
    fun intercept(element: ElementModel): Boolean{
    return false
    }
}
