package com.welrolix.convesationui.views.chatelement

import com.garrilio.core.FileUploadInfo
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.UploadElementModel

class UploadChatElement(uploadStatement: UploadChatStatement): LocalChatElement(9, uploadStatement), UploadElementModel {

    var uploadInfo: FileUploadInfo?
        get() = (chatStatement as? UploadChatStatement)?.uploadInfo
        set(info) {
            // Assigning null keeps the previous info, and nothing is stored unless the statement
            // is an UploadChatStatement.
            info?.let { (chatStatement as? UploadChatStatement)?.uploadInfo = it }
        }

    override fun getElemContent(): String? {
        return uploadInfo?.name ?: super.getElemContent()
    }

    override fun getElemFileType(): String? {
        return uploadInfo?.filePath ?: super<UploadElementModel>.getElemFileType()
    }

    override fun getElemSize(): Int {
        return uploadInfo?.size ?: super<UploadElementModel>.getElemSize()
    }

    /**
     * Runs after the LocalChatElement constructor, so this status replaces any status set there.
     */
    init { status = 1 }
}
