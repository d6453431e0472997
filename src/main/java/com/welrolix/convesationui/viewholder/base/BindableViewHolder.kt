/*
 * Optional bind and clear hooks with empty defaults, so implementers override only what they need.
 */
package com.welrolix.convesationui.viewholder.base

interface BindableViewHolder {

    fun bind() {}
    fun clear() {}
}
