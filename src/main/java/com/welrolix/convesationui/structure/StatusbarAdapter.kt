/*
 * Combines the timestamp and element status adapters for a status bar. Every method here defaults
 * to a no-op, including the timestamp style setters and clear, so implementers override only what
 * they support.
 */
package com.welrolix.convesationui.structure

import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

interface StatusbarAdapter : TimestampAdapter, ElementStatusAdapter {

    fun enableStatusbar(enable: Boolean) {}

    fun setStatusbarAlignment(alignment: Int) {}

    fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {}

    fun setStatusTextStyle(textStyle: StyleConfig) {}

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {}

    override fun setDefaultTimestampStyle(defaultTimestampStyle: TimestampStyle) {}

    override fun clear() {}

}
