/*
 * An outgoing statement with empty text that carries mutable file upload info together with its
 * scope.
 */
package com.welrolix.convesationui.views.chatelement

import com.garrilio.core.FileUploadInfo
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.StatementScope

class UploadChatStatement(var uploadInfo: FileUploadInfo, scope: StatementScope) : OutgoingStatement("", scope)
