package com.welrolix.convesationui.views

import androidx.annotation.IntDef

/**
 * Where a portable component goes (see ChatLinearLayout.addCmpView): floating over the chat, at
 * the top, just above the input field, or at the bottom.
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(PositionInChat.Floating, PositionInChat.Top, PositionInChat.AboveInput, PositionInChat.Bottom)
annotation class PositionInChat {
    companion object {
        const val Floating = -1
        const val Top = 0
        const val AboveInput = 2
        const val Bottom = 3
    }
}
