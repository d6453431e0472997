package com.welrolix.sdkcore.utils.network

import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

/**
 * A data class capsulating the generic response of a [Request].
 *
 * @param T The [T] type generic parameter determining the type of the <Data> property.
 */
class Response<T> @JvmOverloads constructor(val request: Request, data: T? =null, error: NRError? = null) :
        DataStructure<T>(data, error) {

    /**
     * For error-only responses; data is always null.
     */
    constructor(request: Request, error: NRError): this(request, null, error)

    fun requestId() = request.requestId

    /**
     * This reads the request each time, so later changes to the request show here.
     */
    val isCacheable get() = request.isCacheable
}
