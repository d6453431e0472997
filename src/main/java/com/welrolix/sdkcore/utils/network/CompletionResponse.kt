/*
 * Suspending callback that receives the byte Response of a finished request.
 */
package com.welrolix.sdkcore.utils.network

internal interface CompletionResponse{
    suspend fun onComplete(result: Response<ByteArray>)
}
