package com.garrilio.core

import com.welrolix.sdkcore.utils.NRError

/**
 * Upload result that also carries an optional token, which is appended to the base string form.
 */
class BoldUploadResults(uploadInfo: FileUploadInfo, val token: String? = null, error: NRError? = null) : UploadResult(uploadInfo, error){
    override fun toString(): String {
        return super.toString() + ", token: $token"
    }
}
