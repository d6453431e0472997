package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.nanoengine.model.deserializers.StatementResponseAdapter
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type

/**
 * All handlers default to no-ops.
 */
internal interface OnStatementResponse: OnDataResponse<StatementResponse> {
    override fun onResponse(response: StatementResponse) {}
    override fun onResponse(response: Response<StatementResponse>) {}
    override val type: Type get() = StatementResponse::class.java
    override fun onError(error: NRError) = super.onError(error)
    /**
     * Each read builds a new adapter.
     */
    override val typeAdapter: Any get() = StatementResponseAdapter()
}
