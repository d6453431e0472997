package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.nanoengine.model.deserializers.StatementResponseAdapter
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type

/**
 * All handlers default to no-ops.
 */
interface OnStatementResponse: OnDataResponse<StatementResponse> {
    fun onResponse(response: StatementResponse) {}
    override fun onResponse(response: Response<StatementResponse>) {}
    override fun getType(): Type = StatementResponse::class.java
    override fun onError(error: NRError) = super.onError(error)
    /**
     * Each call builds a new adapter.
     */
    override fun getTypeAdapter(): Any = StatementResponseAdapter()

    /**
     * Relies on the defaults above, for callers overriding only what they need.
     */
    open class Defaults : OnStatementResponse
}
