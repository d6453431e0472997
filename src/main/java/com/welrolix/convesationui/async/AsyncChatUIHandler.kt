package com.welrolix.convesationui.async

import android.util.Log
import com.garrilio.async.core.AsyncDetails
import com.garrilio.core.AsyncSession
import com.garrilio.core.LiveSession

internal fun com.welrolix.nanoengine.AccountInfo.createAsyncDetails(): AsyncDetails {

    val details = AsyncDetails(this.apiKey, AsyncSession.getApplicationId(this.info), AsyncSession.getUserInfo(this.info)).apply {
        language = LiveSession.getLanguage(this@createAsyncDetails.info)
        ackTimeout = 6000L
        senderId = AsyncSession.getSenderId(this@createAsyncDetails.info)
        lastReceivedId = AsyncSession.getLastReceivedMessageId(this@createAsyncDetails.info)
    }
    Log.v("AsyncSession", "creating AsyncDetails with lastReceivedMessage ${details.lastReceivedId}")

    // A stored flag wins; without one, a new chat starts only when no sender id is stored.
    details.shouldStartNewChat =
        AsyncSession.getShouldStartNewChat(this.info) ?: (details.senderId == null)

    (info.getConfiguration("domainPostfix") as String?)?.let {
        // Without a configured domainPostfix the AsyncDetails default stays.
        details.domainPostfix = it
    }

    return details
}
