/*
 * Presents an UploadChatStatement as a local chat element. It reads name, type and size from the
 * statement's upload info and falls back to the supertype values when that info or statement is
 * absent.
 */
package com.welrolix.convesationui.views.chatelement

import com.garrilio.core.FileUploadInfo
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.UploadElementModel
import com.welrolix.sdkcore.model.StatementModels

class UploadChatElement(uploadStatement: UploadChatStatement): LocalChatElement(ChatElement.UploadElement, uploadStatement), UploadElementModel {

    var uploadInfo: FileUploadInfo?
        get() = (chatStatement as? UploadChatStatement)?.uploadInfo
        set(info) {
            // Assigning null is ignored, and so is any assignment when the statement is not an
            // UploadChatStatement.
            info?.let { (chatStatement as? UploadChatStatement)?.uploadInfo = it }
        }

    override val elemContent: String?
        get() = uploadInfo?.name ?: super.elemContent

    override val elemFileType: String?
        get() = uploadInfo?.type ?: super<UploadElementModel>.elemFileType

    override val elemSize: Int
        get() = uploadInfo?.size ?: super<UploadElementModel>.elemSize

    /**
     * Every upload element starts with status StatusOk.
     */
    init { status = StatementModels.StatusOk }
}
