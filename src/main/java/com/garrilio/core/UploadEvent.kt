/*
 * An "upload" event that reports either progress, carrying a FileUploadInfo and a percentage, or
 * the final result, carrying an UploadResult; desc tells which of the two it is.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.Event

class UploadEvent private constructor(val desc:String, data:Any? = null) : Event("upload", data) {

    var progress: Int = 0

    constructor(progress: Int, fileUploadInfo: FileUploadInfo) : this(UploadProgress, fileUploadInfo) {
        this.progress = progress
    }

    constructor(results: UploadResult) :this(UploadResults, results)

    val results: UploadResult?
        get(){
            val result = data
            return if (result is UploadResult)
                result else null
        }

    companion object {

        const val UploadProgress  = "progress"
        const val UploadResults  = "results"
    }

    /**
     * A result event gives the info held inside its result, and a progress event gives the info it
     * carries directly.
     */
    fun getFileUploadInfo(): FileUploadInfo? = results?.data ?: (data as? FileUploadInfo)
}
