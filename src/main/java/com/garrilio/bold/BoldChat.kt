/*
 * Wraps a chat session behind one object. prepare builds a ClearBoldChatSession from an API key,
 * visitorInfo and extra params; start then runs it, and end, postMessage, submitForm, branding,
 * settings and language calls forward to it only while it exists. Session callbacks come back
 * through InternalSessionListener, which turns them into BoldChatListener calls and adds the
 * session's brandings and context. The listener is held weakly, so callbacks are dropped once it
 * is collected or cleared. After destruct, most calls return null, 0, false or the fallback until
 * prepare runs again. ChatAvailability queries availability and departments without any session.
 */
package com.garrilio.bold

import android.content.Context
import android.util.Log

import com.garrilio.bold.boldchat.core.BoldChatSessionListener
import com.garrilio.bold.boldchat.core.ClearBoldChatSession
import com.garrilio.bold.boldchat.core.Configuration
import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.core.UserTranscriptRequest
import com.garrilio.bold.boldchat.visitor.api.Account
import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.DepartmentsResponse
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.core.AccountDetails
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults
import com.garrilio.core.LiveSession
import com.garrilio.core.StateEvent
import com.garrilio.core.UnavailableReason
import com.garrilio.core.UserEvent
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.log

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date

/**
 * Implementing EventListener lets outside components push typing and window-context events into
 * the live session through handleEvent.
 */
class BoldChat: EventListener {

    companion object {
        const val TAG_BoldChat = "BoldChat"
        const val CustomizableChatWindowID = 2278983498331504522L
    }

    /**
     * This is null before prepare, after a failed prepare and after destruct, so every use goes
     * through a safe call.
     */
    private var boldSession: ClearBoldChatSession? = null

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly elsewhere or
     * callbacks silently stop.
     */
    var wListener: WeakReference<BoldChatListener>? = null
    val listener: BoldChatListener?
        get() = wListener?.get()

    var dateFormat: DateFormat? = null

    /**
     * prepare reads skip-prechat, visitor id and extra data from this. visitorInfoUpdated writes
     * chat and visitor ids back into it, so a later prepare reuses them. Set it before calling
     * prepare.
     */
    var visitorInfo = SessionInfo()

    /**
     * This stays null until the session has a chat session with a configuration; the callbacks
     * then fall back to an empty brandings map.
     */
    private val chatConfig: Configuration?
        get() = boldSession?.chatSession?.configuration

    /**
     * An empty key or a RuntimeException from the builder clears boldSession and throws
     * IllegalStateException; the builder's exception is kept as the cause. On success it returns
     * this, so prepare(...).start() can be chained.
     */
    @Throws(IllegalStateException::class)
    fun prepare(context: Context, apiKey: String, sessionParams: Map<String, String> = emptyMap()): BoldChat {
        if (apiKey.isEmpty()) {

            boldSession = null

            Log.e(TAG_BoldChat, "Failed to create chat session, check provided apiKey.")
            throw IllegalStateException("Failed to create chat session, check provided apiKey.")

        } else {
            Log.d(TAG_BoldChat, "BoldChat: building chat session")

            try {
                boldSession = ClearBoldChatSession.Builder(apiKey)
                    .apply {
                        // Every session callback is routed through this listener into the weakly
                        // held BoldChatListener.
                        sessionListener = InternalSessionListener()
                        skipPreChat = LiveSession.getSkipPrechat(visitorInfo)
                        visitorId = LiveSession.getVisitorId(visitorInfo)

                        extraData = visitorInfo.extraData

                        // Inside apply the parameter would shadow the builder's own sessionParams,
                        // so `this.` is needed to copy the caller's map into the builder.
                        this.sessionParams.putAll(sessionParams)
                    }
                    .build(context)
            } catch (e: RuntimeException) {
                boldSession = null

                throw IllegalStateException("Session creation failure", e)
            }
        }

        return this
    }

    /**
     * Behaves the same as start.
     */
    fun create(): BoldChat {
        return this.start()
    }

    fun start(): BoldChat {
        Log.d(TAG_BoldChat, "BoldChat: starting chat")

        // Without a prepared session the listener is notified of the illegal state
        boldSession?.start() ?: listener?.error(404, "illegal_state_error")
        return this
    }

    /**
     * With no active session, the listener is still sent chatEnded with the Visitor reason, so
     * callers get an end signal either way.
     */
    fun end() {
        with(boldSession) {

            // Logs true or false, or "not active" when there is no session.
            Log.d(TAG_BoldChat, "BoldChat: user ending chat, ${this?.isChatActive ?: "not active"}")

            if (this?.isChatActive == true) {
                endChat(EndedReason.Visitor)
            } else {
                listener?.chatEnded(PostChatData(EndedReason.Visitor))
            }
        }
    }

    /**
     * Returns the id the session gives the message, or 0L when there is no session.
     */
    fun postMessage(message: String): Long {
        Log.d(TAG_BoldChat, "BoldChat: postMessage $message")
        return boldSession?.sendMessage(message) ?: 0L
    }

    val isChatActive: Boolean
        get() = boldSession?.isChatActive ?: false

    /**
     * The session is destroyed before the field is cleared. Only the referent is cleared, so
     * wListener stays non-null but listener yields null until a new WeakReference is assigned.
     */
    fun destruct() {
        Log.d(TAG_BoldChat, ":destruct")

        boldSession?.apply {
            destruct()
        }

        boldSession = null

        wListener?.apply {
            clear()
        }
    }

    fun submitForm(form: Form) {
        boldSession?.submitForm(form)
    }

    /**
     * Returns null without a session even when a fallback is given, because the fallback is
     * applied only by the session.
     */
    fun getBranding(brandingKey: String, fallback: String? = null): String? {
        return boldSession?.getBranding(brandingKey, fallback)
    }

    /**
     * Values are parsed with String.toBoolean, so "TRUE" gives true and "yes" gives false, not the
     * fallback. The fallback is used only when the config, settings map or key is missing.
     */
    fun getSetting(settingKey: String, fallback: Boolean? = null): Boolean? {
        return chatConfig?.settings?.get(settingKey)?.toBoolean() ?: fallback
    }

    /**
     * A userTyping event whose data is not a Boolean counts as not typing. An attached Context is
     * stored on the session, and later callbacks pass it into PreChatData, PostChatData and
     * UnavailabilityData.
     */
    override fun handleEvent(name: String, event: Event) {
        if (event is UserEvent) {
            if (event.action == "userTyping") {
                boldSession?.apply {
                    updateUserTypingIndication(event.data as? Boolean ?: false)
                }
            }
        } else if (event is StateEvent) {
            if (event.state == "context_attached_to_chat_window" && event.data is Context) {
                boldSession?.apply {
                    context = event.data as Context
                }
            }
        }
    }

    /**
     * Returns null until a chat session exists. Numeric ids become strings, and a null serverSet
     * becomes "".
     */
    fun sessionInfo(): AccountDetails? {
       return boldSession?.chatSession?.let { chat ->
           AccountDetails().also {
               it.clientId = chat.clientID.toString()
               it.chatId = chat.chatID.toString()
               it.accountId = chat.account.accessKey.accountId.toString()
               it.serverSet = chat.account.accessKey.serverSet ?: ""
               it.visitorId = chat.visitorID.toString()
           }
       }
    }

    /**
     * With no session the callback is never invoked.
     */
    fun changeLanguage(languageRequest: LanguageChangeRequest, callback: ((LanguageChangeResult)->Unit)? = null) {
        boldSession?.changeLanguage(languageRequest.language, languageRequest.formData, callback)
    }

    /**
     * With no session the callback is never invoked.
     */
    fun userTranscriptRequest(callback: ((UserTranscriptRequest) -> Unit)) {
        boldSession?.userTranscriptRequest(callback)
    }

    /**
     * As an inner class it reads listener, chatConfig, boldSession and visitorInfo at callback
     * time, not at prepare time.
     */
    private inner class InternalSessionListener: BoldChatSessionListener {
        override fun chatSessionStarted() {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionStarted")
            listener?.chatStarted()
        }

        /**
         * chatCreated gets null when the session supplies no PreChat. Otherwise the PreChat is
         * wrapped with the current brandings and context.
         */
        override fun chatSessionCreated(preChat: PreChat?, chat: Chat) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionCreated")
            listener?.chatCreated(preChat?.let { PreChatData(it, chatConfig?.brandings ?: mutableMapOf(), boldSession?.context) })
        }

        override fun chatSessionEnded(endedReason: EndedReason, postChat: PostChat?, chat: Chat?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionEnded")
            listener?.chatEnded(PostChatData(endedReason, postChat,  chatConfig?.brandings ?: mutableMapOf(), boldSession?.context))
        }

        override fun chatSessionUnavailable(unavailableReason: UnavailableReason?, unavailableForm: UnavailableForm?, chat: Chat?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionUnavailable due to [${unavailableReason ?: UnavailableReason.Unknown}]")
            listener?.chatUnavailable(UnavailabilityData(unavailableReason, unavailableForm, chatConfig?.brandings ?: mutableMapOf(), boldSession?.context))
        }

        /**
         * Only logged; the listener is not told.
         */
        override fun chatSessionClosed() {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionClosed")
        }

        /**
         * The id is passed as a string and the Date as epoch milliseconds. Note the argument order
         * changes: the time comes before the sender.
         */
        override fun messageArrived(messageId: Long, message: String, sender: String, sent: Date) {
            Log.d(TAG_BoldChat, "BoldChat:event: messageArrived: ${message.log()}, $sender, $sent")
            listener?.messageArrived(messageId.toString(), message, sent.time, sender)
        }

        /**
         * Same conversions as messageArrived, for messages the log marks as received by the
         * server.
         */
        override fun messageReceived(messageId: Long, message: String, sender: String, sent: Date) {
            Log.d(TAG_BoldChat, "BoldChat:event: messageReceived by server: $messageId, $sender, $sent")
            listener?.messageReceived(messageId.toString(), message, sent.time, sender)
        }

        override fun operatorChanged(operator: Chatter) {
            listener?.operatorChanged(operator)
        }

        override fun operatorTyping(isTyping: Boolean) {
            Log.d(TAG_BoldChat, "BoldChat:event: operatorTyping")
            listener?.operatorTyping(isTyping)
        }

        override fun chatSessionError(code: Int, message: String?, data: Any?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionError: $code, $message")
            listener?.error(code, message, data)
        }

        /**
         * chatId is always stored. visitorId is written only when it is non-null, so an existing
         * visitor id is kept.
         */
        override fun visitorInfoUpdated(chatId: Long, visitorId: Long?) {
            LiveSession.setChatId(visitorInfo, chatId)

            visitorId?.apply {
                LiveSession.setVisitorId(visitorInfo, this)
            }

            listener?.visitorInfoUpdated()
        }

        override fun chatAccepted(timestamp: Long, operator: Chatter) {
            Log.d(TAG_BoldChat, "BoldChat: chat just got accepted by operator: ${operator.name}")

            listener?.chatAccepted(timestamp, operator)
        }

        override fun formSubmissionResult(submissionData: FormResults) {
            Log.d(TAG_BoldChat, "BoldChat: got form submission result form:${submissionData.data} with error: ${submissionData.error}}")

            listener?.formSubmissionResult(submissionData)
        }

        override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {
            listener?.queuePositionUpdate(position, unavailableFormEnabled)
        }
    }

    /**
     * A nested class, not an inner one, so it needs no BoldChat instance and no prepare.
     */
    @SuppressWarnings("unused")
    class ChatAvailability {

        /**
         * A departmentId of 0 or less leaves the account's department unset, but visitorId is
         * always assigned, even 0. Any exception, including one from getChatAvailability, is
         * reported as -101 "apiKey is malformed".
         */
        fun checkAvailability(apiKey: String, visitorId: Long = 0L, departmentId: Long = 0L, callback: ChatAvailabilityListener) {
            try {
                Account(apiKey).apply {
                    departmentId.takeIf { it > 0 }?.apply { departmentID = this }
                    visitorID = visitorId
                }.getChatAvailability(callback)

            } catch (e: Exception) {
                callback.onChatAvailabilityFailed(-101, "apiKey is malformed")
            }
        }

        /**
         * There is no try/catch here, so an exception from Account(apiKey) reaches the caller.
         */
        fun availableDepartments(apiKey: String, callback: DepartmentsResponse) {
            Account(apiKey).getAvailableDepartments(callback)
        }
    }
}
