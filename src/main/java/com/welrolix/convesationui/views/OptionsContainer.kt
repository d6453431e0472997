/*
 * Declares an options container whose methods default to empty bodies, except an array-taking
 * setItems overload, hidden from Kotlin callers, that converts its argument to a list and forwards
 * it.
 */
package com.welrolix.convesationui.views

import com.welrolix.convesationui.structure.ViewContainer

interface OptionsContainer<T>: ViewContainer {

    fun setItems(dataItems: List<T>?) {}

    @Suppress("UNCHECKED_CAST")
    @Deprecated(message = "We are now using OptionsContainer.setItems(List)",
            level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(expression = "OptionsContainer.setItems(List<T>)"))
    fun setItems(dataItems: Array<out Any?>?) {
        setItems(dataItems?.toList() as? List<T>?)
    }

    fun notifyChanges() {}

    fun setOptionActionListener(listener: OptionActionListener?) {}

}
