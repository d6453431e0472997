/*
 * Declares a chat component adapter whose layout members default to doing nothing: positionInChat
 * always reads Floating and ignores writes, the other setters have empty bodies, and Defaults is
 * an open class relying on these defaults.
 */
package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import com.welrolix.convesationui.structure.components.ChatComponent

interface PortableCmpAdapter<DATA> : ChatComponent<DATA> {

    @PositionInChat
    var positionInChat: Int
        get() = PositionInChat.Floating
        set(position) {}

    /**
     * Derived from positionInChat, so with the default getter it reads true; assignments are
     * discarded.
     */
    @Deprecated("set `positionInChat = PositionInChat.Floating` instead")
    var isFloating: Boolean
        get() = positionInChat == PositionInChat.Floating
        set(floating) {}

    fun gravity(gravity: Int) {}

    fun layoutGravity(gravity: Int) {}

    fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    }

    fun setBackground(background: Drawable?) {
    }


    open class Defaults<DATA> : PortableCmpAdapter<DATA>
}
