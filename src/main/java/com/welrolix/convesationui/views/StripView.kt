/*
 * Base for a strip component that sends background, padding, margin, gravity and visibility calls
 * to one container view supplied by a subclass. The container is also exposed as view. The
 * listener given to setListener is kept in eventListener, while clear and pause only log.
 */
package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.visibility

abstract class StripView<Container: ViewGroup, DATA>: PortableCmpAdapter<DATA> {

    /**
     * Subclasses must assign this before any member here runs; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    protected open lateinit var stripContainer: Container

    var eventListener: ((CmpEvent) -> Unit)? = null

    override fun setBackground(background: Drawable?) {
        stripContainer.background = background
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Each value passes through px before it is applied to the container.
        stripContainer.setPadding(left.px,top.px,right.px,bottom.px)
    }

    /**
     * Margins, and gravity in layoutGravity, apply only when the container's layoutParams are
     * FrameLayout.LayoutParams. With any other type, or with null, the call does nothing.
     */
    override fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {

        (stripContainer.layoutParams as? FrameLayout.LayoutParams)?.apply {

            rightMargin = right.px
            bottomMargin = bottom.px
            leftMargin = left.px
            topMargin = top.px
        }
    }

    override val view: View
        get() = stripContainer

    override fun layoutGravity(gravity: Int) {
        (stripContainer.layoutParams as? FrameLayout.LayoutParams)?.apply {
            this.gravity = gravity
        }
    }

    override fun enable(enable: Boolean) {
        stripContainer.visibility(enable)
    }

    override fun setListener(listener: ((CmpEvent) -> Unit)?) {
        // Replaces any earlier listener, and null removes it.
        this.eventListener = listener
    }

    override fun clear() {
        Log.i(TAG, "activating clear")
    }

    override fun pause() {
        Log.i(TAG, "activating pause")
    }

    companion object {
        const val TAG = "StripView"

        private inline fun<reified Container : Any> instance() : Container {
            return Container::class.java.newInstance()
        }
    }
}
