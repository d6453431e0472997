/*
 * Callback contract for chat UI events; every method has an empty default body, so implementers
 * override only what they need.
 */
package com.welrolix.convesationui.structure.controller

import com.garrilio.core.StateEvent
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.ErrorListener

interface ChatEventListener: ErrorListener {
    fun onUrlLinkSelected(url: String) {}
    fun onPhoneNumberSelected(phoneNumber: String) {}
    fun onUploadFileRequest() {}
    fun onChatStateChanged(stateEvent: StateEvent) {}

    /**
     * Deprecated at WARNING level, so existing overrides and calls still compile.
     */
    @Deprecated("This method is not in use. in order to listen to account updates use AccountProvider", level = DeprecationLevel.WARNING)
    fun onAccountUpdate(accountInfo: AccountInfo) {}
}
