/*
 * Declares optional styling hooks for a read-more control. Every method has an empty default body,
 * so an implementer overrides only the hooks it supports and ignores the rest.
 */
package com.welrolix.convesationui.views.adapters

import android.graphics.drawable.Drawable

import com.welrolix.nanoengine.model.configuration.StyleConfig

interface ReadmoreAdapter {

    fun setReadmoreBackground(background:Drawable?) {}
    /**
     * Takes one drawable per side, in left, top, right, bottom order; any of them may be null.
     */
    fun setReadmoreDrawable(leftDrawable: Drawable?, topDrawable: Drawable?,
                            rightDrawable: Drawable?, bottomDrawable: Drawable?) {}

    fun setReadmoreMargin(left:Int, top:Int, right:Int, bottom:Int){}
    fun setReadmoreStyle(styleConfig: StyleConfig){}
    fun setReadmoreImageOnly(){}
    fun setReadmoreDrawablePadding(padding:Int){}
    fun alignReadmore(alignment: Int){}
}
