/*
 * Runs file uploads as coroutines in a shared scope. Each upload validates the file, asks the
 * server for an upload URL and token, sends the content through DataManager, registers the
 * uploaded file, and reports one UploadResult. Callback-based DataManager calls are wrapped in
 * suspendCancellableCoroutine, and each resume is guarded by isActive so that a callback arriving
 * after cancellation is dropped. The scope's child jobs are the uploads in flight, and stop
 * cancels them, which produces a "Canceled" result for each. Session details from AccountDetails
 * ride on the file info's internal_extra and are cleared once the result is built.
 */
package com.garrilio.core

import android.util.Log

import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.core.UploadUrlResponse
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response

import java.lang.reflect.Type
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class BoldLiveUploader(val coroutineScope: CoroutineScope = IOScope()) :
    Uploader {

    companion object {
        const val TAG = "uploader"
        /**
         * 25 * 1024 * 1024 = 26,214,400 bytes. validateFile compares with >, so a file of exactly
         * this size passes.
         */
        private const val FileSizeLimit: Int = 25 * 1024 * 1024
    }

    /**
     * Uses the uploader's own scope, and every network call below (URL fetch, upload,
     * registration) goes through this instance.
     */
    internal var dataManager = DataManager(coroutineScope)

    /**
     * Counts only direct children of the scope's job, so each coroutine launched by upload counts
     * once. The async it starts is a child of that launch, not of the scope job.
     */
    override fun activeUploads(): Int =
        coroutineScope.coroutineContext.job.children.count()


    override fun stop() {
        Log.v(TAG, "job has ${activeUploads()} children. going to cancel")
        // Cancels the children but leaves the scope's job itself active, so later upload calls can
        // still launch new work.
        coroutineScope.coroutineContext.job.cancelChildren(CancellationException("uploads were canceled"))
    }

    /**
     * The lock covers only storing the extras and launching. The upload runs later on the scope,
     * while a null accountDetails makes the callback run right away on the caller's thread with
     * missing_params_error.
     */
    @Synchronized
    override fun upload(
        fileInfo: FileUploadInfo,
        accountDetails: AccountDetails?,
        onProgress: ((progress: Int) -> Unit)?,
        uploadCompletion: (result: UploadResult) -> Unit
    ) {

        accountDetails?.run {
            // The account map is stored on fileInfo so getUploadUrl can send it as sessionInfo and
            // registerUpload can read accountId and serverSet from it.
            fileInfo.internal_extra(accountDetails.map)

            upload(fileInfo, onProgress, uploadCompletion)

        } ?: uploadCompletion?.invoke(UploadResult(fileInfo, NRError("upload_error", "missing_params_error", "missing upload information")))

    }

    internal fun upload(
        fileInfo: FileUploadInfo,
        onProgress: ((progress: Int) -> Unit)?,
        uploadCompletion: ((result: UploadResult) -> Unit)?
    ) {

        coroutineScope.launch {

            var results: Deferred<UploadResult>? = null
            try {
                // The async is a child of this launch, so await rethrows CancellationException
                // when either one is cancelled.
                results = async { uploadJob(fileInfo, onProgress) }

                Log.d(TAG, "[${Thread.currentThread().name}]: waiting for upload job results...")

                uploadCompletion?.invoke(results.await())

                Log.i(TAG, "[${Thread.currentThread().name}]: >>>>>>>> upload job done!")

            } catch (e: CancellationException) {
                Log.v(TAG, "[${Thread.currentThread().name}]: got CancellationException...")
                // Only when this coroutine is no longer active, or the async job was cancelled,
                // does the caller get a "Canceled" error result; in any other
                // CancellationException case no completion is sent.
                if (!isActive || results?.isCancelled == true) {
                    Log.d(
                        TAG,
                        "[${Thread.currentThread().name}]: this.isActive ${this.isActive},  results?.isCancelled ${results?.isCancelled}"
                    )
                    uploadCompletion?.invoke(
                        UploadResult(
                            uploadInfo = fileInfo,
                            error = NRError("upload_error", "Canceled", "upload operation was canceled")
                        )
                    )
                }
            }
        }
    }

    /**
     * Stages run in order (validate, get URL, upload, register), and each stage runs only if the
     * previous one left no error. For example, a URL fetch error skips doUpload and registerUpload
     * and is returned as the result's error.
     */
    internal suspend fun uploadJob(
        fileInfo: FileUploadInfo,
        onProgress: ((progress: Int) -> Unit)? = null
    ): UploadResult {

        // validate file
        validateFile(fileInfo)?.let { error ->
            return UploadResult(fileInfo, error = error)
        }

        // The cast is unchecked. If the extras are not a map, sessionInfo is null and getUploadUrl
        // returns missing_params_error.
        getUploadUrl(
            fileInfo,
            fileInfo.internal_extra() as? Map<String, String>
        ).let { results ->

            Log.d(
                TAG,
                "${Thread.currentThread().name}: got upload url results : $results"
            )

            // With an error a new BoldUploadResults carries it on; with none, the URL results
            // (uploadUrl set on fileInfo, plus the token) go to doUpload.
            return (results.error?.run {
                BoldUploadResults(fileInfo, error = results.error)
            }
                ?: doUpload(
                    results,
                    onProgress = onProgress
                ))
                .apply {
                    Log.d(
                        TAG,
                        "${Thread.currentThread().name}: got multipart upload results: $this"
                    )
                }
                .also { results ->
                    results.error ?: run {
                        // Registration runs only after a successful upload, and its null return
                        // leaves error null.
                        results.error = registerUpload(results)
                    }

                    Log.d(
                        TAG,
                        "${Thread.currentThread().name}: invoking uploadCompletion"
                    )

                    // This must follow registerUpload, which reads accountId and serverSet from
                    // internal_extra. Clearing the extras and content drops large data from the
                    // returned result.
                    results.data?.run {
                        // resetting large fields
                        internal_extra(null)
                        content = null
                    }
                }
        }
    }

    private fun validateFile(fileInfo: FileUploadInfo): NRError? {

        // Examples: size 30,000,000 gives "413". Size 0 with null content gives
        // missing_params_error, size 0 with content gives empty_response_error, and any other size
        // gives null to null, so no error.
        val (code, message) = when {
            fileInfo.size > FileSizeLimit -> "413" to "file exceeds limit of 25MB"
            fileInfo.size == 0 ->
                (if (fileInfo.content == null) "missing_params_error" to "Upload file is invalid"
                else "empty_response_error" to "upload content is empty")
            else -> null to null
        }

        return code?.let { NRError("upload_error", code, message) }
    }

    /**
     * Resumes at once with missing_params_error when data is null; otherwise the DataManager
     * callback resumes it with the server's error or null.
     */
    private suspend fun doUpload(
        uploadResults: BoldUploadResults,
        onProgress: ((progress: Int) -> Unit)? = null
    ): BoldUploadResults =
        suspendCancellableCoroutine { continuation ->

            Log.i(
                TAG,
                "Uploading: ${Thread.currentThread().name}, uploadResults: $uploadResults}"
            )


            when {
                uploadResults.data == null -> {
                    uploadResults.error = NRError("upload_error", "missing_params_error")
                    continuation.resume(uploadResults)
                }

                else -> {
                    continuation.invokeOnCancellation {
                        Log.w(TAG, "doUpload:invokeOnCancellation: ${Thread.currentThread().name}")
                    }

                    val uploadRequest = uploadResults.data?.run {
                        // return@run null leaves uploadRequest null when content is null, and a
                        // missing uploadUrl is sent as an empty string.
                        ApiFactory.createUploadRequest(uploadUrl ?: "", name, content ?: return@run null)
                            .apply { progressBlock = onProgress }
                    }

                    Log.i(
                        TAG,
                        "${Thread.currentThread().name}: uploadRequest: $uploadRequest"
                    )

                    // No content means no request can be built, so this resumes at once with an error.
                    if (uploadRequest == null) {
                        uploadResults.error = NRError("upload_error", "missing_params_error")
                        continuation.resume(uploadResults)
                    }

                    uploadRequest?.takeIf {
                        // skip the request if the continuation is no longer active
                        continuation.isActive
                    }?.let { request ->
                        dataManager.upload(request) { response ->
                            uploadResults.error = response.error

                            Log.i(
                                TAG,
                                "${Thread.currentThread().name}: on upload completion [cont.isActive = ${continuation.isActive}],  uploadResults: $uploadResults"
                            )
                            // The callback can arrive after the coroutine was cancelled; resuming
                            // only while active keeps a finished continuation from being resumed
                            // again.
                            if (continuation.isActive) continuation.resume(uploadResults)
                        }
                    }
                }
            }
        }

    /**
     * A null sessionInfo skips the network call and returns missing_params_error directly.
     */
    private suspend fun getUploadUrl(
        fileInfo: FileUploadInfo,
        sessionInfo: Map<String, String>?
    ): BoldUploadResults {

        return sessionInfo?.run {
            suspendCancellableCoroutine { cont ->
                val request = ApiFactory.createUploadUrlRequest(
                    mutableMapOf<String, String?>(
                        "fileName" to fileInfo.name,
                        "fileSize" to fileInfo.size.toString(),
                        "fileType" to fileInfo.type
                    ).apply { putAll(sessionInfo) }
                )

                cont.invokeOnCancellation {
                    Log.w(TAG, "getUploadUrl:invokeOnCancellation: ${Thread.currentThread().name}")
                }

                dataManager.fetchData(request,
                    object : OnDataResponse<UploadUrlResponse> {

                        override fun onError(error: NRError) {
                            Log.e(
                                TAG,
                                "[${Thread.currentThread().name}]: !!! failed to get upload url: $error"
                            )
                            if (cont.isActive) {
                                cont.resume(
                                    BoldUploadResults(
                                        fileInfo,
                                        error = error.apply {
                                            // The passed-in NRError is changed in place: the
                                            // server's code moves to reason and errorCode becomes
                                            // "upload_error". For example, code "500" ends as
                                            // reason "500", errorCode "upload_error".
                                            reason = errorCode
                                            errorCode = "upload_error"
                                            description = "failed to get upload url"
                                        }
                                    )
                                )
                            }
                        }

                        override fun onResponse(response: Response<UploadUrlResponse>) {
                            response.error?.run {
                                // Response errors go through onError so they get the same reason
                                // and description rewrite as transport errors.
                                onError(this)
                                return
                            }

                            response.data?.let { data ->
                                fileInfo.apply { uploadUrl = data.uploadUrl }
                                if (cont.isActive) {
                                    cont.resume(BoldUploadResults(fileInfo, data.token))
                                }
                            } ?: onError(
                                NRError("upload_error", "empty_response_error")
                            )
                        }

                        override fun getType(): Type = UploadUrlResponse::class.java
                    }
                )
            }
        } ?: BoldUploadResults(
            fileInfo,
            error = NRError("upload_error", "missing_params_error", "session info is missing")
        )
    }

    private suspend fun registerUpload(uploadResults: BoldUploadResults): NRError? =
        suspendCancellableCoroutine { cont ->

            Log.d(
                TAG,
                "registerUpload:${Thread.currentThread().name}: token = ${uploadResults.token}, name = ${uploadResults.data?.name}"
            )

            // build request
            val sessionDetails = uploadResults.data?.internal_extra() as? Map<String, String>

            // A missing accountId, token or serverSet is sent as an empty string rather than
            // failing here.
            val uploadRequest = ApiFactory.createValidateUploadRequest(
                sessionDetails?.get("accountId") ?: "",
                uploadResults.token ?: "",
                sessionDetails?.get("serverSet") ?: ""
            )

            // adding upload url
            uploadResults.data?.uploadUrl = uploadRequest.url

            cont.invokeOnCancellation {
                Log.w(TAG, "registerUpload:invokeOnCancellation: ${Thread.currentThread().name}")
            }

            dataManager.fetchData(uploadRequest,
                object : OnDataResponse<Unit> {

                    override fun onError(error: NRError) {
                        Log.e(
                            TAG,
                            "!!! failed to register uploaded file: $error"
                        )
                        if (cont.isActive) {
                            cont.resume(
                                error.apply {
                                    // Unlike getUploadUrl, this keeps an existing reason and moves
                                    // errorCode into reason only when reason is null.
                                    reason = reason ?: errorCode
                                    errorCode = "upload_error"
                                    description =
                                        "failed to register uploaded file"
                                }
                            )
                        }
                    }

                    override fun onResponse(response: Response<Unit>) {
                        // Any response that reaches onResponse resumes with null, which uploadJob
                        // treats as a successful registration.
                        if (cont.isActive) cont.resume(null)
                    }

                    override fun getType(): Type = Unit::class.java
                }
            )
        }

    private suspend fun dummyUpload(
        fileInfo: FileUploadInfo,
        uploadCompletion: ((result: UploadResult) -> Unit)?
    ) {
        Log.d(TAG, "starting to upload ${fileInfo.name} ...")

        delay(1000)

        withContext(Dispatchers.Main) {
            Log.d(TAG, "uploaded 50%")

            delay(1000)

            Log.d(TAG, "upload completed for ${fileInfo.name}")

            uploadCompletion?.invoke(UploadResult(fileInfo))
        }
    }
}
