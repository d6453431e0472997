/*
 * Deferred chat start built by ChatController.activateChatHandler: invoking it starts the handler
 * with the account inside the fragment's runMain block, either at once or after the chat window
 * reports loaded.
 */
package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.convesationui.fragments.NRConversationFragment
import com.welrolix.convesationui.structure.handlers.ChatHandler
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.runMain

internal class ChatStartAction(
    private val fragment: NRConversationFragment,
    private val handler: ChatHandler,
    private val accountInfo: AccountInfo?
) : Function0<Unit> {
    override fun invoke() {
        fragment.runMain {
            Log.d("ChatController", "activateChatHandler#startChat: $handler")
            handler.startChat(accountInfo)
        }
    }
}
