/*
 * Live-chat UI handler on top of BaseChatUIHandler. It records each state event in stateStorage so
 * isPending can check for pending acceptance or queueing. User-facing text is resolved through the
 * abstract getBranding, with string-resource fallbacks, and UI updates are posted to chatDelegate
 * on the main thread. Chatbar updates go through onChatbarDataChanged, so operator changes and
 * resume skip the chatbar whenever that feature is off.
 */
package com.welrolix.convesationui

import android.content.Context
import android.text.Spanned
import android.util.Log
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.core.ActionRequestEvent
import com.garrilio.core.Chatter
import com.garrilio.core.StateEvent
import com.garrilio.async.core.LiveChatListener
import com.welrolix.convesationui.bot.LiveStorableParser
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.elements.StickySystemElement
import com.welrolix.convesationui.structure.handlers.BaseChatUIHandler
import com.welrolix.convesationui.structure.providers.UIConfigurationProvider
import com.welrolix.convesationui.views.ChatbarData
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.sdkcore.utils.runMain

abstract class LiveChatUIHandler(context: Context): BaseChatUIHandler(context), LiveChatListener {

    /**
     * Read from isEnabled once, on first access; later configuration changes are not seen.
     */
    protected val endLiveChatSupportEnabled:Boolean by lazy { isEnabled("endLiveChatSupport")}

    // null when the chatbar feature is disabled
    protected val onChatbarDataChanged:((ChatbarData?) -> Unit)? by lazy {
        if (isEnabled("chatbar")) ::updateChatbar else null
    }

    /**
     * Both passStateEvent overloads write the StateEvent entry that this checks against the two
     * waiting states.
     */
    protected val isPending:Boolean
        get() = stateStorage.matchesAny("StateEvent", "pending_acceptance", "in_queue")

    protected abstract fun getBranding(brandingKey: String, fallback: String?): String

    /**
     * The fallback resource name comes from the key with '#' replaced by '_', e.g. "api#chat#end"
     * gives "R.string.api_chat_end".
     */
    protected fun getBranding(brandingKey: String) : String = getBranding(brandingKey, getString("R.string.${brandingKey.replace("#","_")}"))

    override fun passStateEvent(state: String, data: Any?) {
        // Stored before delegating so that anything super triggers already sees the new state, for
        // example through isPending.
        stateStorage.add("StateEvent", state)
        super.passStateEvent(state, data)
    }

    override fun passStateEvent(event: StateEvent) {
        stateStorage.add("StateEvent", event.state)
        super.passStateEvent(event)
    }

    protected fun updateChatbar(data: ChatbarData?) {
        // A null update is ignored rather than clearing the bar; removal is done by clearChatUI.
        if (data != null) {
            chatDelegate?.runMain { updateCmp("chatBarCmp", data) }
        }
    }

    /**
     * The fallback is chat_start_error formatted with the reason, or with an empty string when the
     * reason is null.
     */
    protected fun getUnavailable(reason:String?): String =  getUnavailableMessage(reason, getString("R.string.chat_start_error", reason.orEmpty())){ key, default ->
        getBranding(key, default)
    }

    protected fun ChatbarData.applyEndChatData() : ChatbarData {

        // When the feature is off, the data comes back unchanged, with no end text or callback.
        if (endLiveChatSupportEnabled) {
            endChatText = getBranding("api#chat#end", getString("R.string.end_chat"))
            onEndChat = { endChat() }
        }
        return this
    }

    override fun operatorChanged(chatter: Chatter) {

        // Starts from the stored chatbar data, or a fresh ChatbarData if none is stored, and
        // overwrites the agent fields with the new operator's name and avatar, clearing any
        // earlier drawable.
        onChatbarDataChanged?.invoke(getStoredChatbarData()?.apply {
            agentText = chatter.name
            agentImageUrl = chatter.avatar
            agentDrawable = null
        })
    }

    protected open fun clearChatUI() {
        chatDelegate?.runMain { removeCmp("chatBarCmp", false) }
    }

    protected fun waitAcceptance() {
        // The sticky element is given the accept and end event names along with this handler's
        // scope.
        injectElement(StickySystemElement(arrayListOf("on_chat_accepted", "on_chat_end"),
            getBranding("api#chat#waiting_for_operator",
                getString("R.string.live_chat_waiting")),
            scope = scope))
    }

    protected fun waiting(isWaiting: Boolean) {
        chatDelegate?.runMain { setWaiting(isWaiting) }
    }

    /**
     * The second value is true for disconnections, unknown endings, null and any other reason;
     * only in that last group is the message null.
     */
    protected fun getEndedMessage(endedReason: EndedReason?) : Pair<String?,Boolean> = when (endedReason) {

        EndedReason.Operator -> Pair(getBranding("api#chat#operator_ended",
            getString("R.string.chat_ended_by_operator")), false)

        EndedReason.Visitor, EndedReason.App -> Pair(getBranding("api#chat#ended",
            getString("R.string.chat_ended_by_user")), false)

        EndedReason.Disconnected, EndedReason.Unknown -> Pair(getBranding(
            "api#chat#disconnected",
            getString("R.string.chat_disconnection_error")
        ), true)

        else -> Pair(null, true)
    }

    /**
     * Callers get a fresh empty ChatbarData when nothing is stored, unless they pass null as the
     * fallback.
     */
    protected fun getStoredChatbarData(fallback: ChatbarData? = ChatbarData()): ChatbarData? =
        stateStorage.get("ChatbarData", fallback)

    override fun onResume() {
        super.onResume()
        enableChatInput(true, ChatInputData())
        // A null fallback here means no stored data yields null, which updateChatbar then ignores.
        onChatbarDataChanged?.invoke(getStoredChatbarData(null))
    }

    override val isLiveChat: Boolean get() = true

    override fun destruct() {
        Log.d("LiveChatUIHandler", ":destruct")
        super.destruct()
    }

    protected fun requestChatLog(onReady : (String) -> Unit) {

        // Only runs when FetchChatLogRequest is enabled for this scope; the default is false.
        if (configurationProvider?.isEnabled("FetchChatLogRequest", false, scope) == true) {

            // Uses the provider's threshold first, then the feature default, and -1 if neither
            // exists.
            val threshold = ((configurationProvider as? UIConfigurationProvider)?.readmoreThreshold ?: (UiConfigurations.FeaturesDefaults.getDefault("ReadmoreThreshold") as Int?) ?: -1 )

            val parser = LiveStorableParser(context?.getString(R.string.log_parser_prefix) ?: "", threshold )

            val action = ActionRequestEvent("fetchRecordingsRequest", parser) { records: Spanned ->
                try {
                    Log.i("ChatRecorder", "BaseChatUIHandler: last chat records:\n$records" )
                } catch (e: Exception) {
                    Log.e("BaseChatUIHandler", "something went wrong")
                    e.printStackTrace()
                }
                // onReady is only called when records were actually returned.
                if (!records.isEmpty()) {
                    onReady(records.toString())
                }
            }

            // The records come back asynchronously through the action's callback, not from this
            // call.
            passEvent(action)

        } else {
            Log.i("ChatRecorder", "BaseChatUIHandler: chat log requests are disabled for scope $scope" )
        }
    }
}
