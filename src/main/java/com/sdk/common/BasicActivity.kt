package com.sdk.common

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.garrilio.bold.ApiFactory
import com.garrilio.core.StateEvent
import com.sdk.common.databinding.ActivityBasicBinding
import com.welrolix.convesationui.async.AsyncAccount
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.nanoengine.Entity
import com.welrolix.nanoengine.PersonalInfoRequest
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.sdkcore.utils.NRError

/**
 * The sample host app: shows the chat for the account that the launching Intent names. Extras:
 * "apiKey", with "account" and "kb" for a bot account; a live-chat key or an "async:<appId>:<key>"
 * key otherwise. "host" points the chat at a server of this machine (the bot's host, or the
 * live/async setting ApiFactory.hostOverride). The activity is the chat's ChatEventListener itself, as the
 * controller holds that listener by a soft reference only.
 */
class BasicActivity : AppCompatActivity(), ChatEventListener, EntitiesProvider {

    private lateinit var binding: ActivityBasicBinding
    lateinit var chatController: ChatController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_basic)
        chatController = ChatController.Builder(this).chatEventListener(this).entitiesProvider(this)
            .build(account(), object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) {
                    binding.basicLoading.visibility = View.GONE
                    supportFragmentManager.beginTransaction().replace(R.id.basic_chat_view, result.fragment).commit()
                }
            })
    }

    private fun account() = intent.run {
        val apiKey = getStringExtra("apiKey") ?: ""
        val host = getStringExtra("host")
        when {
            hasExtra("account") -> BotAccount(apiKey, getStringExtra("account"), getStringExtra("kb")).apply { this.host = host }
            else -> {
                ApiFactory.hostOverride = host
                if (apiKey.startsWith("async:")) AsyncAccount(apiKey) else BoldAccount(apiKey)
            }
        }
    }

    // The bot's missing client entities and {{method(args)}} personal info, from the Intent's extras of those names
    override fun provide(params: ArrayList<String>, responseData: Completion<ArrayList<Entity>>) =
        responseData.onComplete(params.mapTo(ArrayList()) { Entity("conversation", it, intent.getStringExtra(it) ?: "", Entity.TEXT, "1") })

    override fun provide(params: PersonalInfoRequest, responseData: PersonalInfoRequest.Callback) =
        responseData.onInfoReady(intent.getStringExtra(params.id), null)

    override fun onError(error: NRError) {
        Log.e("BasicActivity", "error: ${error.errorCode} ${error.reason} ${error.description ?: ""}")
    }

    override fun onChatStateChanged(stateEvent: StateEvent) {
        Log.i("BasicActivity", "state: ${stateEvent.state}")
    }
}
