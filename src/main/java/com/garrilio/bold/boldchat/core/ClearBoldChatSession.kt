/*
 * Runs one visitor chat session over a chat Account and the Chat it creates, and reports progress
 * to a single BoldChatSessionListener. Builder.build makes the Account, and start() first asks it
 * to create a chat. Once the chat is created, a second start() call starts it. endChat, the
 * ChatPinger's timeout checks or server errors move the session into the ending, unavailable-form
 * or post-chat flows. Every request to the Account or Chat passes the same CallBackListeners
 * object, which updates the shared chatState and forwards results. closeChat drops the Chat but
 * keeps its brandings, and destruct cancels the coroutine scope that the pinger and language
 * changes run in.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.GET_META_DATA
import android.text.TextUtils
import android.util.Log
import com.garrilio.Typer
import com.garrilio.bold.boldchat.visitor.api.Account
import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.ChatFinishedListener
import com.garrilio.bold.boldchat.visitor.api.ChatListener
import com.garrilio.bold.boldchat.visitor.api.ChatMessageListener
import com.garrilio.bold.boldchat.visitor.api.ChatQueueListener
import com.garrilio.bold.boldchat.visitor.api.ChatStartListener
import com.garrilio.bold.boldchat.visitor.api.ChatTyperListener
import com.garrilio.bold.boldchat.visitor.api.ChatUnavailableFormListener
import com.garrilio.bold.boldchat.visitor.api.CreateChatListener
import com.garrilio.bold.boldchat.visitor.api.EmailForm
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.Message
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PostChatSubmitListener
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.bold.boldchat.visitor.api.internal.Base64
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.garrilio.bold.boldchat.visitor.api.internal.ResultListener
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject
import com.garrilio.core.FormResults
import com.garrilio.core.PostchatResults
import com.garrilio.core.UnavailableReason
import com.garrilio.core.parseErrorCode
import com.welrolix.sdkcore.utils.CharsetsCompat_UTF_8
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances can only be made inside this class, which here means
 * Builder.build.
 */
class ClearBoldChatSession private constructor(val apiKey: String, var context: Context) {

    /**
     * Set by onChatCreated and the four-argument onChatUnavailable, and cleared by start() before
     * a new chat is created and by closeChat. While it is null, most public calls do nothing
     * because they go through safe calls.
     */
    internal var chatSession: Chat? = null
        private set

    /**
     * The pinger loop and language changes are launched here, and destruct cancels it, so launches
     * after destruct never run.
     */
    val coroutineScope: CoroutineScope = IOScope()

    /**
     * pingChat compares this state's ordinal with ChatActive, so reordering BoldChatState changes
     * when the pinger stops.
     */
    private var chatState = BoldChatState.Idle
    private var sessionListener: BoldChatSessionListener? = null
    private val chatPinger = ChatPinger()
    private val mCallBackListener = CallBackListeners()
    private var currentTyperID: Long? = null

    /**
     * Sent with every createChat request from start(). Builder.build replaces this map with the
     * Builder's own map.
     */
    var sessionParams: MutableMap<String, String?> = mutableMapOf(Pair("IncludeBrandingValues", "true"),
            Pair("IncludeLayeredBrandingValues", "true"),
            Pair("IncludeChatWindowSettings", "true"))

    /**
     * Set only by Builder.build. It backs chatAccountRef while no chat exists.
     */
    private var chatAccount: Account? = null
    /**
     * Holds a snapshot that closeChat takes from the last chat, so brandingsRef still has values
     * after chatSession is cleared.
     */
    private var brandings: MutableMap<String, String>? = null

    /**
     * Makes sure chatAccepted fires once per chat in onChatUpdated. closeChat resets it.
     */
    private var chatAnswered: Boolean = false

    private val chatAccountRef
        get() = chatSession?.account ?: chatAccount

    private val brandingsRef
        get() = chatSession?.brandings ?: brandings

    /**
     * ChatInactive counts as active, so after an answer timeout or a start failure a Visitor or
     * Operator endChat can still finish the chat.
     */
    val isChatActive: Boolean
        get() {
            return chatSession?.isConnected == true || chatState == BoldChatState.ChatActive || chatState == BoldChatState.ChatInactive
        }

    /**
     * Any exception, including the one thrown by !! when versionName is null, is logged and "0" is
     * returned. Only Builder.build uses this, for the user-agent info.
     */
    private val version: String
        get() {
            val pInfo: PackageInfo
            try {
                pInfo = context.packageManager.getPackageInfo(context.packageName,
                    GET_META_DATA)
                return pInfo.versionName!!
            } catch (e: Exception) {
                Log.w(TAG_ClearBoldChatSession, e.message, e)
            }
            return "0"
        }

    private val isInternetPermissionAvailable: Boolean
        get() = context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED

    /**
     * Does nothing until an Account exists. Once a chat exists, it changes that chat's account
     * instead of chatAccount.
     */
    fun setCustomizedChatWindowId(chatWindowId: Long) {
        chatAccountRef?.chatWindowID = chatWindowId
    }

    /**
     * A missing INTERNET permission is reported as error 404, and the current chat is closed.
     */
    fun start() {
        if (!isInternetPermissionAvailable) {
            sessionListener?.chatSessionError(404, "internet permission is not available")
            closeChat()
            return
        }

        // When a chat already exists, a call in state Created starts it. A call in ChatActive on
        // an ended chat ends it with Unknown, which inactivates it. A call in any form state is
        // ignored.
        if (chatSession != null) {
            when (chatState) {
                BoldChatState.Created -> {
                    chatState = BoldChatState.ChatActive
                    chatSession?.startChat(mCallBackListener)
                    return
                }
                BoldChatState.ChatActive -> {
                    if (chatSession?.isEnded == true) {
                        endChat(EndedReason.Unknown)
                        return
                    }
                }
                BoldChatState.PreChat, BoldChatState.PostChat,
                BoldChatState.UnavailableChat -> {
                    return
                }
                else -> {
                }
            }
        }

        // A new chat is created only outside ChatActive and ChatInactive. For example, Idle goes
        // to InitialLoading, onChatCreated moves the session to Created, and the next start() call
        // starts that chat.
        if (chatState != BoldChatState.ChatActive && chatState != BoldChatState.ChatInactive) {
            Log.d("bold", "start: creating chat session")
            chatState = BoldChatState.InitialLoading
            chatSession = null
            chatAccountRef?.createChat(mCallBackListener, sessionParams)
        }
    }

    /**
     * Only Operator or Visitor counts as a real stop. The pinger is stopped in every case.
     */
    fun endChat(endedReason: EndedReason) {
        Log.d(TAG_ClearBoldChatSession, "Got endChat request chatState = $chatState")
        val stopChat = endedReason == EndedReason.Operator || endedReason == EndedReason.Visitor
        chatPinger.stopRunning()
        if (stopChat && isChatActive) {
            chatState = BoldChatState.ChatEnding
            // If no operator has answered yet, the answerTimeout unavailable form is requested
            // instead of finishing the chat. The result arrives through the
            // ChatUnavailableFormListener callbacks.
            if (chatSession?.answered == null) {
                chatSession?.getUnavailableForm(
                    UnavailableReason.answerTimeout,
                    mCallBackListener
                )
            } else {
                Log.d(TAG_ClearBoldChatSession, "finishing chat session")
                chatSession?.finishChat(endedReason, mCallBackListener)
            }
        } else if (!stopChat && chatState == BoldChatState.ChatActive) {
            Log.d(TAG_ClearBoldChatSession, "chat was ended by system (error)")
            inactivateChat("chat was ended by system (error)")
            sessionListener?.chatSessionEnded(endedReason)
        }
    }

    /**
     * Only changes the state. The listener is not told.
     */
    private fun inactivateChat(reason: String) {
        Log.i(TAG_ClearBoldChatSession, "Chat got Inactive due to: $reason")
        chatState = BoldChatState.ChatInactive
    }

    /**
     * Does not change chatState, so each caller sets the state it needs. The listeners registered
     * on the old chat are not removed here.
     */
    fun closeChat() {
        chatPinger.stopRunning()
        brandings = chatSession?.brandings
        chatSession = null
        chatAnswered = false
    }

    fun getChatAvailability(
        availabilityListener: ChatAvailabilityListener
    ) {
        chatAccountRef?.getChatAvailability(ChatAvailabilityWrapper(availabilityListener))
    }

    /**
     * Passing null clears the listener but leaves the existing registrations on the chat in place.
     */
    fun setListener(boldSessionListener: BoldChatSessionListener?) {
        sessionListener = boldSessionListener
        initChatSessionListeners()
    }

    /**
     * onChatCreated calls setListener again, so each new chat gets the callbacks once a listener
     * is set.
     */
    private fun initChatSessionListeners() {
        if (sessionListener != null) {
            chatSession?.apply {
                addChatListener(mCallBackListener)
                addTyperListener(mCallBackListener)
                addMessageListener(mCallBackListener)
                addQueueListener(mCallBackListener)
            }
        }
    }

    fun removeListener() {
        sessionListener = null
        chatSession?.apply {
            removeChatListener(mCallBackListener)
            removeTyperListener(mCallBackListener)
            removeMessageListener(mCallBackListener)
            removeQueueListener(mCallBackListener)
        }
    }

    /**
     * Returns 0 when there is no chat.
     */
    fun sendMessage(message: String): Long {
        return chatSession?.sendMessage(message) ?: 0
    }

    fun updateUserTypingIndication(isTyping: Boolean = false) {
        chatSession?.visitorTyping = isTyping
    }

    /**
     * The result lambda copies the current chat's brandings into formData before calling back. The
     * same resultListener is passed to changeLanguage for both of its listener parameters.
     */
    fun changeLanguage(language: String,
                       formData: FormData? = null,
                       callback: ((LanguageChangeResult) -> Unit)? = null) {
        coroutineScope.launch {

            val listener = LanguageChangeResultListener(formData) { languageChangeResult ->
                chatSession?.brandings?.let {
                    languageChangeResult.formData?.updateBrandings(it)
                }
                callback?.invoke(languageChangeResult)
            }

            listener.change(language, chatSession?.language) { resultListener ->
                chatSession?.changeLanguage(language, resultListener, resultListener)
            }
        }
    }

    /**
     * The order matters. The error is reported first. endChat with Disconnected (for -100) or
     * Unknown never takes the stop branch, so in ChatActive it only inactivates the chat and
     * reports the end. Resetting to Idle last lets the next start() create a new chat.
     */
    private fun fatalError(errorCode: Int, error: String) {
        sessionListener?.chatSessionError(errorCode, error)
        endChat(if (errorCode == -100) EndedReason.Disconnected else EndedReason.Unknown)
        closeChat()
        chatState = BoldChatState.Idle
    }

    /**
     * Each form goes to its own submit call, and results return through CallBackListeners. An
     * EmailForm with a missing or empty "email" value sends nothing.
     */
    fun submitForm(form: Form) {
        if (form is PreChat) {
            chatSession?.submitPreChat(form, mCallBackListener)
        } else if (form is PostChat) {
            chatSession?.submitPostChat(form, mCallBackListener)
        } else if (form is UnavailableForm) {
            chatSession?.submitUnavailableEmail(form, mCallBackListener)
        } else if (form is EmailForm) {

            form.getFormField("email")?.value?.takeIf { it.isNotEmpty() }?.also { email ->
                chatSession?.emailChatHistory(email, object : ResultListener {
                    override fun success(json: JSONObject?) {
                        Log.d(TAG_ClearBoldChatSession, "Email for chat transcript request was saved.")
                    }

                    override fun failure(errorCode: Int, errorMessage: String?, json: JSONObject?) {
                        Log.e(
                            TAG_ClearBoldChatSession,
                            "Failed to save Email for chat transcript request: $errorMessage"
                        )
                        sessionListener?.chatSessionError(errorCode, errorMessage, email)
                    }

                    override fun failure(e: IOException?) {
                        Log.e(TAG_ClearBoldChatSession,
                            "Failed to send Email for chat transcript request: [${e?.javaClass?.name ?: "IOException"}]"
                        )
                        sessionListener?.chatSessionError(-100, "Failed to save email for chat transcript", email)
                    }
                })
            }
        }
    }

    /**
     * Returns the stored value if it is non-empty, then the fallback, then the key itself. For
     * example, with {"k": ""}, key "k" and no fallback, the result is "k". The default map is read
     * from chatSession at call time, so after closeChat the fallback is used.
     */
    fun getBranding(brandingKey: String,
                    fallback: String? = null,
                    brandings: Map<String, String>? = chatSession?.brandings): String {

        return brandings?.takeIf { it.containsKey(brandingKey) }?.get(brandingKey)
            ?.takeIf { it.isNotEmpty() } ?: fallback ?: brandingKey
    }

    /**
     * Calls back synchronously. It reports an error when there is no chat or the chat has no
     * brandings.
     */
    fun userTranscriptRequest(callback: (UserTranscriptRequest) -> Unit) {
        val brandings = chatSession?.brandings
        val data = if (chatSession != null && brandings != null) EmailData(brandings, context) else null
        val error = if (data == null) NRError("connection_not_available_error", "Brandings data is not available") else null

        callback(UserTranscriptRequest(data, error))
    }

    /**
     * The listener is detached before closeChat. brandingsRef then points to the saved snapshot,
     * which is cleared. Cancelling the scope last stops any running pinger or language job.
     */
    fun destruct() {
        removeListener()
        closeChat()
        brandingsRef?.clear()
        coroutineScope.cancel("destructed")
    }

    /**
     * There is one pinger per session. mRunning and the Job cancel together stop the loop.
     */
    inner class ChatPinger {

        private var mLastPing: Long = 0
        private var mRunning = true
        private var pingJob: Job? = null

        /**
         * Each call launches a new loop on the session scope.
         */
        fun start(chat: Chat) {
            mRunning = true
            pingJob = coroutineScope.launch { pingChat(chat) }
        }

        fun stopRunning() {
            mRunning = false
            pingJob?.cancel()
        }

        /**
         * The loop ends when stopped or when chatState moves past ChatActive in enum order.
         */
        suspend fun pingChat(chat: Chat) {
            while (mRunning && this === chatPinger &&
                chatState.ordinal <= BoldChatState.ChatActive.ordinal
            ) {
                val currentTimeMillis = System.currentTimeMillis()
                // no operator answered within the chat's answer timeout
                if (chatState == BoldChatState.ChatActive
                    && chat.answerTimeout > 0 && chat.started != null && chat.answered == null
                    && currentTimeMillis > chat.started!!.time + chat.answerTimeout * 1000
                ) {
                    stopRunning()
                    inactivateChat("answer timeout")
                    chat.getUnavailableForm(UnavailableReason.answerTimeout, mCallBackListener)
                }

                // This heartbeat check applies only to answered, unended chats.
                // endChat(Disconnected) in ChatActive inactivates the chat and reports its end.
                if (chat.started != null && chat.answered != null
                    && chat.ended == null && chat.isTimedOut
                )
                {
                    Log.e("heartbeat", "chat had timedout, no heartbeat. Disconnecting...")
                    endChat(EndedReason.Disconnected)
                    stopRunning()
                }

                val pingRate = getDelay(chat)

                // When answered, the delay is 30000, so the test reduces to now ≥ mLastPing, and
                // the chat is pinged on every 30 s pass. When unanswered, the loop wakes every
                // 5000 ms but pings only once now ≥ mLastPing + 25000. Because mLastPing starts at
                // 0, the first pass always pings.
                if (mRunning && mLastPing + PingRate - currentTimeMillis <= pingRate) {
                    Log.v("BOLD",
                        Thread.currentThread().name + ": " + "Pinging Chat")
                    mLastPing = currentTimeMillis
                    chat.pingChat(false, null)
                }
                delay(pingRate)
            }
            Log.d("BOLD", "Chat pinger stopped")
        }

        /**
         * Polls faster before an answer so the answer timeout is noticed within about 5 s.
         */
        private fun getDelay(chat: Chat): Long {
            return if (chat.answered != null) PingRate else AcceptanceCheckup
        }
    }

    /**
     * One object handles every Account and Chat callback. It is the only place where the server's
     * results change chatState.
     */
    private inner class CallBackListeners : CreateChatListener, ChatStartListener,
        ChatFinishedListener, ChatTyperListener, ChatListener, ChatMessageListener,
        ChatQueueListener, PostChatSubmitListener, ChatUnavailableFormListener {

        /**
         * The chat is stored before setListener so that the listener registration reaches it. The
         * pinger starts only after the listener has been told the chat was created.
         */
        override fun onChatCreated(preChat: PreChat?, newChat: Chat) {
            chatSession = newChat
            setListener(sessionListener)
            chatState = BoldChatState.Created
            sessionListener?.chatSessionCreated(preChat, newChat)
            chatPinger.start(newChat)

            // An account visitorID of 0 means none is set. Any other mismatch is only logged, and
            // the chat's ID is always adopted.
            if (chatAccountRef?.visitorID != 0L && chatAccountRef?.visitorID != newChat.visitorID) {
                Log.w(TAG_ClearBoldChatSession, "onChatCreated: something may be wrong, chat reference was changed")
            }
            chatAccountRef?.visitorID = newChat.visitorID

            Log.i(
                TAG_ClearBoldChatSession, "onChatCreated: Passing visitor info update for: \n" +
                    "                        chatID = ${Base64.encodeToString(newChat.chatID.toString().toByteArray(CharsetsCompat_UTF_8), android.util.Base64.NO_WRAP)}, \n" +
                    "                        visitorID = ${Base64.encodeToString(newChat.visitorID.toString().toByteArray(CharsetsCompat_UTF_8), android.util.Base64.NO_WRAP)}"
            )

            sessionListener?.visitorInfoUpdated(newChat.chatID, newChat.visitorID)
        }

        /**
         * When creation came from start(), chatSession is null here. The branding lookup then
         * finds nothing, and the original message is used.
         */
        override fun onChatCreateFailed(failType: Int, message: String) {
            var unifiedMessage = message
            if (failType == -100)
                unifiedMessage = getBranding("api#generic#network_failed", message, chatSession?.brandings)

            fatalError(failType, unifiedMessage)
        }

        override fun onChatStarted() {
            chatState = BoldChatState.ChatActive
            sessionListener?.chatSessionStarted()
        }

        /**
         * Inactivating first means fatalError's endChat skips the ChatActive branch, so only
         * chatSessionError reaches the listener, not chatSessionEnded.
         */
        override fun onChatStartFailed(failType: Int, message: String) {
            inactivateChat("chat start failed")
            fatalError(failType, message)
        }

        override fun onChatUnavailable(reason: UnavailableReason,
                                       unavailableForm: UnavailableForm?,
                                       chatReference: Chat,
                                       brandings: Map<String, String>) {
            // The chat is kept so that a later submitUnavailableEmail goes to this chat.
            chatSession = chatReference
            onChatUnavailable(reason, unavailableForm, chatReference)
        }

        override fun onChatUnavailable(reason: UnavailableReason,
                                       unavailableForm: UnavailableForm?,
                                       chatReference: Chat) {

            // A form with no fields is passed on as null.
            if (unavailableForm == null || unavailableForm.formFields.isEmpty()) {
                sessionListener?.chatSessionUnavailable(reason, null, chatReference)
            } else {
                sessionListener?.chatSessionUnavailable(reason, unavailableForm, chatReference)
            }
        }

        override fun onChatFatalError(failType: Int, message: String) {
            fatalError(failType, message)
        }

        override fun onChatUpdated(chat: Chat) {

            Log.v(TAG_ClearBoldChatSession, "chatState = $chatState")

            // An end is handled only in ChatActive, using the chat's own endedReason.
            if (chat.isEnded) {
                if (chatState == BoldChatState.ChatActive)
                {
                    endChat(chat.endedReason!!)
                }
            } else if (chatState == BoldChatState.ChatActive && chat.answered != null) {
                // The first answered update fires chatAccepted with the answer time. If no
                // operator typer exists yet, a placeholder operator is used. Later updates only
                // forward the operator's typing state.
                val operatorTyper = chat.typers.values.find { it.personType == PersonType.Operator }

                if (!chatAnswered) {

                    chatAnswered = true

                    sessionListener?.chatAccepted(chat.answered!!.time,
                        prepareOperator(operatorTyper ?: Typer(PersonType.Operator)))

                    operatorTyper?.let {
                        sessionListener?.operatorChanged(it)
                    }

                } else operatorTyper?.let {
                    onOperatorTypingChanged(it.isTyping)
                }
            }
        }

        /**
         * Changes the typer in place. An empty name becomes the "api#chat#operator" branding, or
         * the role, or the key itself.
         */
        fun prepareOperator(operatorTyper: Typer): Typer {
            if (TextUtils.isEmpty(operatorTyper.name))
                operatorTyper.name = getBranding("api#chat#operator", operatorTyper.role)
            return operatorTyper
        }

        /**
         * Typer updates are ignored until an operator has answered. Visitor typers produce
         * nothing.
         */
        override fun onTyperUpdated(typer: Typer) {

            chatSession?.apply {
                if (answered != null) {
                    var operator: Typer? = null

                    // An operator typer is reported as a new operator only when its ID differs from the
                    // last one seen and the chat is not ending. currentTyperID is kept across
                    // chats.
                    if (typer.personType == PersonType.Operator
                        && (currentTyperID == null || currentTyperID != typer.personID)
                        && chatState != BoldChatState.ChatEnding) {
                        currentTyperID = typer.personID
                        operator = typer
                    }

                    if (typer.personType == PersonType.Operator)
                        onOperatorTypingChanged(typer.isTyping, operator)
                }
            }
        }

        /**
         * Typing is always forwarded. operatorChanged is sent only when a newly seen operator is
         * given.
         */
        private fun onOperatorTypingChanged(isTyping: Boolean, operator: Typer? = null) {

            sessionListener?.let { listener ->
                listener.operatorTyping(isTyping)

                operator?.let {
                    listener.operatorChanged(prepareOperator(it))
                }
            }
        }

        /**
         * The reason is read before closeChat clears chatSession.
         */
        override fun onChatFinished(finishedChat: Chat, postChat: PostChat?) {
            val endedReason = chatSession?.endedReason ?: EndedReason.Unknown

            // Without a post-chat form, the chat closes only if this callback belongs to the
            // current chat. With a form, the chat stays open so the form can be submitted, and its
            // email field gets the transcript heading.
            if (postChat == null) {
                if (finishedChat === chatSession) {
                    chatState = BoldChatState.Finished
                    closeChat()
                } else {
                    Log.d("BOLD", "Chat context changed, onChatFinished context no longer valid.")
                }
            } else postChat.getFormField("email")?.additionalHeading =
                    getBranding("api#email#transcript", "")
            sessionListener?.chatSessionEnded(endedReason, postChat, finishedChat)
        }

        /**
         * Operator messages go to messageArrived and visitor messages to messageReceived. Other
         * person types are dropped.
         */
        override fun onMessageAdded(newMessage: Message) {
            if (sessionListener != null && newMessage.personType == PersonType.Operator) {
                sessionListener?.messageArrived(newMessage.messageID, newMessage.text,
                    newMessage.name, newMessage.created)
            }
            if (sessionListener != null && newMessage.personType == PersonType.Visitor) {
                sessionListener?.messageReceived(newMessage.messageID, newMessage.text,
                    newMessage.name, newMessage.created)
            }
        }

        override fun onAutoMessage(message: String) {
            val createdDate = Date(System.currentTimeMillis())
            // The synced clock value serves as the message ID.
            sessionListener?.messageArrived(SystemUtil.syncedCurrentTimeMillis(), message,
                PersonType.System.toString(), createdDate)
        }

        override fun onUpdateQueue(queue: Int, isQueued: Boolean) {
            Log.d(TAG_ClearBoldChatSession, "OnUpdateQueue: position in queue = $queue")
            sessionListener?.queuePositionUpdate(queue, isQueued)
        }

        /**
         * transcriptEmail is set only for a non-empty email value. transcriptForm is true when the
         * form has exactly one field.
         */
        override fun onPostChatSubmitted(postChatForm: Form) {
            chatState = BoldChatState.Finished
            if (sessionListener != null) {
                val results = PostchatResults()
                val field = postChatForm.getFormField("email")
                if (field != null && field.value != null && field.value!!.isNotEmpty()) {
                    results.transcriptEmail = field.value
                }
                results.transcriptForm = postChatForm.formFields.size == 1
                sessionListener?.formSubmissionResult(results)
            }
            closeChat()
        }

        /**
         * A failed submission still finishes and closes the chat. The error code is converted by
         * parseErrorCode.
         */
        override fun onPostChatSubmitFailed(postChatForm: Form, errorCode: Int, message: String) {
            chatState = BoldChatState.Finished
            closeChat()
            sessionListener?.formSubmissionResult(
                PostchatResults(NRError("form_submission_error",
                    errorCode.parseErrorCode(), message)))
        }

        /**
         * Even when the form cannot be fetched, the unavailability is reported, with no form.
         */
        override fun onChatUnavailableFailed(unavailabilityReason: UnavailableReason,
                                             errorCode: Int, message: String) {
            Log.e(TAG_ClearBoldChatSession, "onChatUnavailableFailed: failed to receive unavailability form due to \n" +
                    "$message\nPassing unavailability event with message")

            sessionListener?.chatSessionUnavailable(unavailabilityReason, null, chatSession)
        }

        /**
         * A null errorCode means success, so no error is attached.
         */
        override fun onUnavailableSubmissionResult(errorCode: Int?, errorMsg: String?) {
            chatState = BoldChatState.Finished

            sessionListener?.formSubmissionResult(FormResults("UnavailabilityForm",
                if (errorCode == null) null else NRError("form_submission_error",
                    errorCode.parseErrorCode(), errorMsg)))
            closeChat()
        }

        override fun onPreliminaryMessageAdded(message: Message) {
            // preliminary messages are not handled
        }
    }

    /**
     * Forwards availability results to the caller's listener. A null listener drops them.
     */
    private inner class ChatAvailabilityWrapper(internal var mAvailabilityListener: ChatAvailabilityListener?) :
        ChatAvailabilityListener {

        override fun onChatAvailable() {
            mAvailabilityListener?.onChatAvailable()
        }

        override fun onChatUnavailable(unavailableReason: UnavailableReason) {
            mAvailabilityListener?.onChatUnavailable(unavailableReason)
        }

        override fun onChatAvailabilityFailed(failType: Int, message: String?) {
            mAvailabilityListener?.onChatAvailabilityFailed(failType, message)
        }
    }

    /**
     * The Secured entry is present with a null value.
     */
    class Builder(val apiKey: String) {
        private lateinit var boldSession: ClearBoldChatSession

        var sessionListener: BoldChatSessionListener? = null
        var sessionParams: MutableMap<String, String?> =
            mutableMapOf(Pair("IncludeBrandingValues", "true"),
                Pair("IncludeChatWindowSettings", "true"),
                Pair("IncludeLayeredBrandingValues", "true"),
                Pair("Secured", null))
        var skipPreChat = false
        var visitorId: Long = 0
        var serverSet: String? = null
        var extraData: Map<String, Any?>? = null

        /**
         * Example user-agent info: "pkg/1.2 (1080x1920-420dpi)". Any failure while building it is
         * only logged.
         */
        fun build(context: Context): ClearBoldChatSession {

            boldSession = ClearBoldChatSession(apiKey, context)

            // Runs after the session is constructed, so an empty key throws here instead of in the
            // constructor.
            if (boldSession.apiKey.isEmpty())
                throw RuntimeException("No API Key configured")

            try {
                val displayMetrics = boldSession.context.resources.displayMetrics
                RequestUtil.setAdditionalInfo(boldSession.context.packageName + "/" + boldSession.version +
                        " (" + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels +
                        "-" + displayMetrics.densityDpi + "dpi" + ")")
            } catch (e: Exception) {
                Log.i("BOLD", "Failed to add some extra info to user agent " + "string (non critical)", e)
            }
            boldSession.setListener(sessionListener)
            boldSession.sessionParams = sessionParams

            val account = Account(boldSession.apiKey)
            account.serverSet = serverSet
            account.extraData = extraData
            account.skipPreChat = skipPreChat

            (extraData?.get("language") as? String)?.let {
                account.language = it
            }
            account.visitorID = visitorId
            // The department is used only when the value is a Long. An Int value gives 0.
            account.departmentID = extraData?.get("department") as? Long ?: 0
            boldSession.chatAccount = account

            return boldSession
        }
    }

    companion object {

        const val TAG_ClearBoldChatSession: String = "ClearBoldChatSession"

        /**
         * Both rates are in milliseconds. PingRate is the poll interval after an answer, and
         * AcceptanceCheckup is the interval before one.
         */
        const val PingRate: Long = 30000
        const val AcceptanceCheckup: Long = 5000
    }
}
