/*
 * Defines uploaders that send files and report their progress and completion through callbacks.
 */
package com.garrilio.core

interface Uploader {
    fun upload(fileInfo: FileUploadInfo, accountDetails: AccountDetails? = null, onProgress:((Int)->Unit)?= null, uploadCompletion: (result: UploadResult) -> Unit)
    fun activeUploads():Int
    fun stop()
}
