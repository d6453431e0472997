/*
 * Uploader factory that creates uploaders for a scope by deferring to the UploaderFactory default.
 */
package com.welrolix.convesationui.structure.controller

import com.garrilio.core.BoldLiveUploader
import com.garrilio.core.UploaderFactory
import com.welrolix.sdkcore.model.StatementScope

internal class ChatUploaderFactory: UploaderFactory {

    override fun create(scope: StatementScope): BoldLiveUploader? = super.create(scope)
}
