package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest

/**
 * The chat bar component: hands its data to the view provider, and loads the agent's avatar from
 * agentImageUrl when the data has no drawable.
 */
class ChatbarComponent(val context: Context, private val viewProvider: ChatbarViewProvider)
    : ChatbarCmpAdapter by viewProvider {

    interface ChatbarViewProvider : ChatbarCmpAdapter {
        fun updateData(chatBarData: ChatbarData)
    }

    override fun update(data: ChatbarData) {
        viewProvider.updateData(data)

        val url = data.agentImageUrl?.takeIf { data.agentDrawable == null } ?: return
        DataManager.instance.downloadImage(HttpRequest(url, url, null, true)) { response ->
            response?.data?.let { bitmap ->
                viewProvider.updateData(ChatbarData().apply { agentDrawable = BitmapDrawable(context.resources, bitmap) })
            }
        }
    }
}
