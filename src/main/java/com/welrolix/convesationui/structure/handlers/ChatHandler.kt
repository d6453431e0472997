/*
 * Declares what a chat backend offers the conversation UI: starting and ending a session, pause
 * and resume, language changes, file uploads, posting statements and feature checks, while also
 * acting as an event listener and a string provider. Most members have empty default bodies, so an
 * implementer overrides only what it supports; onResume, onPause, isEnabled, isActive, isLiveChat
 * and scope must be supplied.
 */
package com.welrolix.convesationui.structure.handlers

import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.UploadResult
import com.welrolix.convesationui.structure.CustomStringProvider
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.EventListener

interface ChatHandler : EventListener,
    CustomStringProvider {

    fun startChat(accountInfo: AccountInfo? = null) {}
    fun endChat(forceClose: Boolean = false) {}

    fun onResume()
    fun onPause()

    fun changeLanguage(request: LanguageChangeRequest, callback: ((LanguageChangeResult) ->Unit)? = null) {}
    fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult) -> Unit)? = null) {}

    fun setListener(listener: EventListener?) {}
    fun post(message: ChatStatement) {}

    fun isEnabled(featureName: String): Boolean
    val isActive: Boolean
    val isLiveChat: Boolean

    /**
     * By default the lookup key itself is returned as the text, and the overload below ignores its
     * format arguments.
     */
    override fun provide(id: String): String = id

    override fun provide(id: String, vararg formatArgs: String): String = id

    fun destruct() {}

    val scope: StatementScope
}
