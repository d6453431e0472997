/*
 * The default create returns a BoldLiveUploader for BoldScope and null for every other scope.
 */
package com.garrilio.core

import com.welrolix.sdkcore.model.StatementScope

interface UploaderFactory {

    fun create(scope:StatementScope) : BoldLiveUploader? =
            when(scope){

                StatementScope.BoldScope -> BoldLiveUploader()
                else -> null
            }
}
