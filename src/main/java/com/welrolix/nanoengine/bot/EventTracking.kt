/*
 * Builds tracking parameters for a bot account by copying its base URI, HTTP headers, knowledge
 * base and account name into a new BotBaseTrackParams.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.sdkcore.model.BaseTrackParams
import com.welrolix.sdkcore.model.BotBaseTrackParams

internal fun BotAccount.getBaseTrackParams(): BaseTrackParams = BotBaseTrackParams().apply {
    baseUri = this@getBaseTrackParams.baseUri
    headers = this@getBaseTrackParams.httpHeaders
    kbName = this@getBaseTrackParams.knowledgeBase
    accountName = this@getBaseTrackParams.account
}
