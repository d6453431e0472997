/*
 * Lists the layout and styling hooks for a chat bubble's content view. Almost every function has
 * an empty default body, so an implementor overrides only what it supports and all other calls are
 * ignored. setTextStyle, adaptSelectableText and uiContext have no default and must be provided.
 */
package com.welrolix.convesationui.views.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import com.welrolix.convesationui.views.StatusIconConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

interface BubbleContentUIAdapter {

    fun enableStatusView(enable: Boolean) {}
    fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {}
    fun setStatusbarAlignment(alignment: Int) {}
    fun setStatusbarComponentsAlignment(alignment: Int) {}
    fun setStatusViewTextStyle(statusStyle: StyleConfig = StyleConfig.empty()) {}
    /**
     * Two overloads are available: one takes a config object, and the other takes a resource id.
     */
    fun setStatusIconConfig(statusIcon: StatusIconConfig?){}
    fun setStatusIconConfig(styleIdRes: Int){}

    fun enableStatusbar(enable: Boolean) {}

    fun setTextAlignment(hAlignment: Int, vAlignment: Int) {}
    /**
     * Every side defaults to 0, so a caller can name only one side, and setAvatarMargins(left = 8)
     * leaves the other three at 0.
     */
    fun setAvatarMargins(left: Int = 0, top: Int = 0,
                         right: Int = 0, bottom: Int = 0) {}
    fun setTextMargins(left: Int = 0, top: Int = 0,
                       right: Int = 0, bottom: Int = 0) {}
    fun setTextPadding(left: Int = 0, top: Int = 0,
                       right: Int = 0, bottom: Int = 0) {}

    fun setTimestampStyle(timestampStyle: TimestampStyle = TimestampStyle.empty()) {}

    fun enableTimestampView(enable: Boolean) {}

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Leaving out the argument gives an empty StyleConfig, but an explicit null still reaches the
     * implementor, which must handle it.
     */
    fun setTextStyle(styleConfig: StyleConfig? = StyleConfig.empty())

    fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Set a background drawable to the Bubble's host view.
     * @param background the background drawable
     */
    fun setBackground(background: Drawable?) {}

    fun setAvatar(avatar: Drawable?) {}

    /**
     * Set the bubble components alignment.
     * @param alignment Bubble alignment flags
     */
    fun setComponentAlignment(alignment: Int) {}

    /**
     * Enables/disables the text content selection capability.
     */
    var adaptSelectableText: Boolean

    fun setLinkTextColor(color: Int) {}

    /**
     * Both styles default to empty, so calling it with no arguments passes two empty configs.
     */
    fun setDefaultStyle(styleConfig: StyleConfig = StyleConfig.empty(),
                                timestampStyle: TimestampStyle = TimestampStyle.empty()) {}

    val uiContext: Context

}
