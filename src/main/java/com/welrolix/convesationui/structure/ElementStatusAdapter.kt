/*
 * Status-display hooks for an element. Every method defaults to doing nothing, so implementers
 * override only what they support.
 */
package com.welrolix.convesationui.structure

import com.welrolix.convesationui.views.StatusIconConfig

interface ElementStatusAdapter {

    fun setStatusIconConfig(statusIconStyle: Int) {}

    fun setStatusIconConfig(statusIcon: StatusIconConfig?) {}

    fun setStatus(status: Int, statusText: String? = null){}

    fun clear(){}

    fun enableStatus(enable: Boolean) {}

}
