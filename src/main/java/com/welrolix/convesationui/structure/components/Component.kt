/*
 * Helpers for running an action on every component in a map, and for adding a component's view to
 * a ViewGroup.
 */
package com.welrolix.convesationui.structure.components

import android.view.ViewGroup
import com.welrolix.convesationui.views.ChatLinearLayout

internal fun Map<String,ChatComponent<*>>.forAll(action : (ChatComponent<*>) -> Unit) {
    values.forEach { action(it) }
}

fun ViewGroup.addView(adapter: ChatComponent<*>?) {
    if (adapter == null) {
        return
    }
    // A ChatLinearLayout receives the component itself through addCmpView. Other groups add only
    // its view, skipping a null view.
    if (this is ChatLinearLayout) {
        addCmpView(adapter)
    } else adapter.view?.let(::addView)
}
