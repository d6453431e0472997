package com.welrolix.sdkcore.utils.network

import com.welrolix.sdkcore.utils.NRError

/**
 * An interface updating upon response activity.
 *
 * @param T The processed response type object. A generic to allow polymorphism and possible requirement of type-specific
 * data.
 * @see OnDataResponse
 */
interface OnResponse<T> {

    /**
     * A function updating upon processing response success.
     * @param response The [T] type response accepted.
     */
    fun onResponse(response: T) {
    }

    /**
     * A function updating upon processing response failure.
     * @param error The generic [NRError] object with error info.
     */
    fun onError(error: NRError) {
    }
}
