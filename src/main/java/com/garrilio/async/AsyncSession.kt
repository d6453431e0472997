/*
 * Runs one chat session over a STOMP connection. It fetches the async config (stomp endpoint,
 * brandings, outgoing channel) with a replaceable suspend fetcher and connects the injected
 * IStompClient. It then reacts to that client's callbacks. On connect it subscribes to a topic
 * named after senderId and sends start-chat through MessageSendingManager, which tracks acks and
 * reports each outcome back through onMessageRemoved. Incoming frames are parsed and may be held
 * in the manager while start-chat or a history fetch is pending, then dispatched by type. The
 * shared BoldChatState gates connect, reconnect and end. start must run before anything that reads
 * the lateinit asyncDetails.
 */
package com.garrilio.async

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.garrilio.EndpointConfig
import com.garrilio.Typer
import com.garrilio.async.core.AsyncConfigResponse
import com.garrilio.async.core.AsyncDetails
import com.garrilio.async.core.AsyncListener
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.Content
import com.garrilio.async.core.DISCONNECTION_ERROR
import com.garrilio.async.core.DisconnectReason
import com.garrilio.async.core.IStompClient
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.StompClientListener
import com.garrilio.async.core.UserContent
import com.garrilio.async.core.UserMessage
import com.garrilio.async.core.WS_STATUS_CANCELED
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.core.areEquals
import com.garrilio.async.core.conversationMsg
import com.garrilio.async.core.errorMsg
import com.garrilio.async.core.finishChatMsg
import com.garrilio.async.core.getHistoryAckMsg
import com.garrilio.async.core.getHistoryMsg
import com.garrilio.async.core.historyMsg
import com.garrilio.async.core.messageMsg
import com.garrilio.async.core.startChatMsg
import com.garrilio.async.stompclient.okhttpstompclient.implementation.StompClient
import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.core.BoldChatState
import com.garrilio.bold.boldchat.visitor.api.AccessKey
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.core.Chatter
import com.garrilio.core.UnavailableReason
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.ErrorException
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.isNullOr
import com.welrolix.sdkcore.utils.lazyM
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements StompClientListener and registers itself on the given client in init, so all
 * connection callbacks land here.
 */
class AsyncSession
/**
 * @constructor to create a async session using any [IStompClient]
 */(
    internal val stompClient: IStompClient
) : StompClientListener {

    companion object {
        /**
         * Heartbeat settings taken from the STOMP client implementation and passed on every
         * connect call.
         */
        internal val HeartBeat = StompClient.DefaultHeartBeat

        const val AckWaitTimeout = 6000L

        /**
         * Count value that signals the end of a missed-messages fetch; counts above it mean
         * retained messages were delivered.
         */
        const val FetchDone = 0

        const val TAG = "AsyncSession"

        /**
         * Default async config fetcher
         */
        internal val defaultAsyncDetailsFetcher: suspend (AsyncDetails)->AsyncDetails = {
            suspendCoroutine { cont ->
                val structure = createRequest(it)
                // A malformed key fails the suspend call with ErrorException, which
                // fetchAsyncConfig catches and maps to a listener error.
                structure.error?.let { error ->
                    cont.resumeWithException(ErrorException(error))
                } ?: run {

                    structure.data?.let{req ->
                        DataManager.instance.fetchData<AsyncConfigResponse>(req,
                            object : OnDataResponse<AsyncConfigResponse> {
                                override fun getType() = AsyncConfigResponse::class.java

                                /**
                                 * Process the [Response] given by the request
                                 */
                                override fun onResponse(response: Response<AsyncConfigResponse>) {
                                    // Transport errors and bad payloads both go through onError,
                                    // so every failure reaches the caller as a 503 ErrorException.
                                    response.error?.let { onError(it) }
                                        ?: response.data?.let { asyncConfig ->

                                            val asyncResult = asyncConfig.let { configResponse ->
                                                if (configResponse.status == "success") configResponse.stompUrl?.let { it }
                                                    ?: null
                                                else null
                                            }?.let { stompUrl ->

                                                Log.d("AsyncSession", "Stomp config received successfully")
                                                // Mutates and returns the same AsyncDetails instance
                                                // that was passed in, so fields already set by the
                                                // caller (apiKey, senderId, lastReceivedId) are
                                                // kept.
                                                it.brandings = asyncConfig.brandings
                                                it.stompEndpoint = stompUrl
                                                it.outgoingChannel = asyncConfig.outgoingTopicId

                                                // Resuming here and yielding `it` makes asyncResult
                                                // non-null, which skips the error branch below.
                                                cont.resume(it)
                                                it
                                            }

                                            // Null when status is not "success" or stompUrl is
                                            // missing. For example, status "failure" with error
                                            // "x" becomes NRError("503", "x").
                                            if (asyncResult == null) {
                                                val errorBundle = asyncConfig.let { res ->
                                                    NRError("503",
                                                        res.error
                                                            ?: "Missing \"Stomp url\" ")
                                                }
                                                onError(errorBundle)
                                            }
                                        }
                                }

                                // The code is always forced to "503", so fetchAsyncConfig reports
                                // these failures as ServiceUnavailable.
                                override fun onError(error: NRError) {
                                    Log.e("AsyncSession","Error while receiving stomp config: $error")
                                    cont.resumeWithException(
                                        ErrorException(NRError("503",
                                            error.description
                                                ?: error.reason))
                                    )
                                }
                            })
                    }
                }
            }
        }

        /**
         * creates a request object
         */
        fun createRequest(asyncDetails: AsyncDetails): DataStructure<HttpRequest> {
            // Splits the API key into an organisation id and an optional server; an orgId of 0 is
            // treated as an unparsable key.
            val (orgId, server) = AccessKey.parseKey(asyncDetails.apiKey)

            // takeIf keeps orgId only when it is 0, giving an error structure. Any other id builds
            // the config request, with an empty server when the key carries none.
            return orgId.takeIf { it == 0L }?.let {
                DataStructure<HttpRequest>(error = NRError("503", "malformed_access_key_error"))
            } ?: DataStructure(ApiFactory.createGetAsyncConfigRequest(orgId, asyncDetails.apiKey,
                EndpointConfig(server ?: "", asyncDetails.domainPostfix),
                asyncDetails.language))
        }
    }

    /**
     * for developers to get the InChat session details such as: senderId, lastReceivedId,....
     */
    lateinit var asyncDetails: AsyncDetails

    // Last operator sent to operatorChanged; used to suppress repeat notifications for the same
    // operator.
    private var lastChatter: Chatter? = null

    /**
     * a listener to get notifications about the InChat async session activity
     */
    var listener: AsyncListener? = null

    // senderId as it was before onConnected may replace it; fetchMissed asks for history on behalf
    // of this older sender.
    private var previousSenderId:Long? = null

    // Stored on asyncDetails so the caller can persist it, and reading it before start throws
    // because asyncDetails is lateinit.
    private var senderId: Long?
        get() = asyncDetails.senderId
        set(value) {
            asyncDetails.senderId = value
        }

    // Timer started after get-history is acked. While it is active, a history reply is still
    // expected; once it has completed, the timeout path has already run and late replies are
    // dropped.
    private var missedFetchTimeout: Job? = null

    private val coScope = IOScope()

    // Starts out as the companion's default fetcher and is replaceable internally.
    internal var asyncDetailsFetch:suspend (AsyncDetails)->AsyncDetails by lazyM { defaultAsyncDetailsFetcher }

    private var state: BoldChatState = BoldChatState.Idle

    // Held while live agent messages and history replies are delivered, so listener callbacks and
    // lastReceivedId updates from the two paths do not interleave.
    private val syncLock = ReentrantLock()

    private val messageManager = MessageSendingManager()

    // Staged callback that receives the number of retained messages and then FetchDone;
    // fetchMissed replaces it with a self-clearing chain.
    internal var onMissedFetched: ((Int)->Unit)? = null

    init {
        // Called when the manager stops tracking an outgoing message. A null errMsg means it was
        // acked; otherwise the ack timed out or an error came back.
        messageManager.onMessageRemoved = { aMessage, ackMsg, errMsg ->

            if (errMsg == null) // acked with no errors
                onMessageAcked(aMessage, ackMsg)
            else { // no ack or error
                Log.e(TAG,
                    "Message \"${aMessage.type}\" was not acknowledged or error")
                handleFailedMessage(aMessage, ackMsg, errMsg)
            }
        }

        // Transmission hook used by the manager; when the client is disconnected the failure is
        // reported at once instead of sending.
        messageManager.post = { aMessage, destination ->
            ( if (stompClient.isConnected) stompClient else null )?.let {
                it.send(destination, aMessage.toString(), aMessage.id)

            } ?: handleFailedMessage(aMessage.payload, error = "stomp client is not connected")
        }

        stompClient.listener = this
    }

    /**
     * To start the async session using the async config needed to establish the connection
     */
    fun start(asyncDetails: AsyncDetails) {
        // Replaces any earlier details, so a restarted session uses the new key, ids and user
        // info.
        this.asyncDetails = asyncDetails
        state = BoldChatState.InitialLoading

        // Drops messages retained from an earlier session and forgets the last operator, so the
        // new session reports its operator again.
        clearPreviousData()
        fetchAsyncConfig()
    }

    // Runs on the IO scope: the fetched config must be in asyncDetails before connect reads
    // stompEndpoint and ackTimeout.
    private fun fetchAsyncConfig() =
        coScope.launch {
            try {
                asyncDetails = asyncDetailsFetch(asyncDetails)
                this@AsyncSession.connect()

            } catch (e: ErrorException) {
                // A missing or non-numeric code becomes -101; "503" maps to ServiceUnavailable and
                // any other code to Error.
                val errorCode = e.error.errorCode?.toIntOrNull()?: -101
                error(errorCode, e.error.description ?: e.error.reason,
                    if (errorCode == 503) UnavailableReason.ServiceUnavailable else UnavailableReason.Error)
            }
        }

    // Passing a null state reports the error without changing the session state; the default moves
    // it to Error.
    private fun error(errorCode: Int = 0, errorMessage: String? = null, reason: Any? = null, state: BoldChatState? = BoldChatState.Error) {
        state?.let {
            this.state = it
        }
        listener?.error(errorCode,errorMessage, reason)
    }

    private fun connect() {

        // Once the session is Finished, no new connection is attempted.
        val client: IStompClient? = if (state != BoldChatState.Finished) this.stompClient else null
        client?.connect(asyncDetails.stompEndpoint, asyncDetails.ackTimeout, HeartBeat)
    }

    // Requests history for messages sent to the previous sender. When there is no previous sender,
    // it only flushes what is already retained and reports the count to the listener.
    fun fetchMissed() {
        Log.d(TAG, "fetchMissed: previousSenderId = $previousSenderId")
        val missedSenderId = previousSenderId
        if (missedSenderId == null) {
            onMissedFetched = { listener?.onMissedFetched(it) }
            // With no arguments this calls the private onMissedFetched method, not the nullable
            // callback property.
            onMissedFetched()
        } else {
            // Advances the marker so the next fetchMissed targets the sender in use now.
            previousSenderId = senderId

            // If the sender has changed since the last connection, the old sender topic is
            // subscribed temporarily so the history reply addressed there is received.
            val historySenderId = if (senderId == null || missedSenderId != senderId) {
                Log.d(
                    TAG,
                    "@@@@@@@@@ fetchMissed: subscribing to previous sender = ${missedSenderId}"
                )
                missedSenderId.toString().apply {
                    stompClient.subscribe(this, this)
                }

            } else null
            // lastReceivedId is sent as-is, except that "0" is sent as empty (see the also block
            // below).
            val lastReceived = asyncDetails.lastReceivedId ?: ""

            Log.d(
                TAG,
                "@@@@@@@@@ fetchMissed: call 'get-history', with lastReceivedId = $lastReceived"
            )
            // First call: unsubscribes the temporary topic and forwards the count. If the count
            // was above FetchDone, the callback becomes a one-shot that forwards the next value
            // and clears itself. Trace: 3 retained gives invoke(3), then invoke(0), then null.
            // With none retained, invoke(0) clears it at once.
            onMissedFetched = { nMissed ->
                historySenderId?.let {
                    stompClient.unsubscribe(it, it)
                }
                listener?.onMissedFetched(nMissed)

                onMissedFetched = if (nMissed > FetchDone) {
                    {
                        listener?.onMissedFetched(it)
                        onMissedFetched = null
                    }
                } else null
            }

            // Sent in the name of the missed sender rather than the current senderId, so the
            // history returned belongs to that earlier sender.
            val aMessage = AsyncMessage(
                asyncDetails.appId,
                prepareMessage(getHistoryMsg).also { it.content.lastReceivedId = lastReceived.takeIf { it != "0" } ?: "" },
                missedSenderId.toString()
            )

            send(aMessage, asyncDetails.outgoingChannel)
        }
    }

    /**
     * implementation of [StompClientListener] interface method, called when a message is received from the Stomp-client.
     * @param targetTopic the topic that this message is addressed to
     * @param message the raw message received
     */
    @Synchronized override fun onMessage(targetTopic:String?, message: String?) {
        // Gson parsing; malformed JSON is logged and dropped. targetTopic is attached so later
        // checks can compare it with senderId.
        val parsedMessage = try {
            Gson().fromJson(message, IncomingMessage::class.java).apply {
                this.targetTopic = targetTopic
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG,"!!! failed to parse incoming message: $message")
            null
        }
        parsedMessage?.let { handleIncomingMessage(it) }
    }

    // History is in progress while get-history waits for its ack or while the reply timer is still
    // running.
    private fun isHistoryFetching() = messageManager.get(getHistoryMsg) != null ||
        missedFetchTimeout?.isActive == true

    private fun handleIncomingMessage(aMessage: IncomingMessage) {
        val isTargeted = aMessage.let { isTargetedToSender(it) }

        Log.v(TAG, "handelMessage: $aMessage current sender $senderId, isTargeted = $isTargeted, " +
                "state = $state")
        var retainedMessage: IncomingMessage? = aMessage

        // While start-chat or a history fetch is pending, the message goes to the manager. Only a
        // non-null result continues below; anything else is held for later.
        if (isHistoryFetching() || messageManager.get(startChatMsg) != null) {
                retainedMessage = messageManager.add(aMessage)
        }

        // Replies carrying responseTo are matched against tracked outgoing messages by the
        // manager, which may consume them.
        if (retainedMessage?.responseTo != null)
            retainedMessage = messageManager.onMessage(retainedMessage)

        retainedMessage?.let {
            handleRetainedMessage(it)
        }
    }

    private fun handleRetainedMessage(retainedMessage: IncomingMessage) {

        when (retainedMessage.type) {
            messageMsg -> {
                handleReceivedMessage(retainedMessage.id, retainedMessage.content)
            }
            finishChatMsg -> {
                Log.d(TAG, "got finish-chat message: targetTopic = ${retainedMessage.targetTopic} senderId = $senderId")
                // Only a finish addressed to the current sender ends the session, and only when no
                // start-chat is still awaiting its ack.
                if (isTargetedToSender(retainedMessage)) {
                    if (messageManager.get(startChatMsg)==null) {
                        Log.i(TAG, "FinishChatMsg: agent has ended the chat")
                        disconnect(WS_STATUS_OK, "agent")
                    }
                }
            }
            historyMsg -> {
                handleHistoryResponse(retainedMessage.content)
            }
            errorMsg -> {
                Log.e(TAG, "!!! Got an error ${retainedMessage.content}")
            }
            else -> {
                Log.w(TAG, "handleRetainedMessage: !!! no retained action available for retainedMessage: $retainedMessage")
            }
        }

    }

    // If get-history is still tracked, a synthetic get-history-ack resolves it before delivery.
    // Otherwise the reply is delivered only when the timeout has not already handled the fetch.
    private fun handleHistoryResponse(response: IncomingContent) {

        val historyMessage = messageManager.get(getHistoryMsg)

        if (historyMessage != null) { // got history
            val incomingMessage = IncomingMessage(getHistoryAckMsg, IncomingContent()).apply {
                responseTo = historyMessage.message.id
            }
            messageManager.onMessage(incomingMessage)
            onHistory(response.messages)

        } else if (dismissHistoryResponse())
            Log.w(TAG,
                "### received history response but was timedout and canceled")
        else
            onHistory(response.messages)
    }

    private fun isTargetedToSender(message: IncomingMessage): Boolean {
        // A null senderId compares as the string "null".
        return message.targetTopic == senderId.toString()
    }

    private fun handleOperatorUpdate(content: Content) {
        val incomingContent = content as IncomingContent
        // Empty or missing agent names fall back to the operator branding and then to the
        // PersonType name.
        val agentName = incomingContent.agentName?.takeIf { it.isNotEmpty() } ?:
            getBranding("api#chat#operator", PersonType.Operator.name)

        val chatter = Typer(PersonType.Operator, agentName).apply {
            incomingContent.agentThumbnailUrl?.let {
                this.imageURL = it
            }
        }

        // An operator equal to the last one reported does not trigger operatorChanged again.
        lastChatter?.let {
            if (it.areEquals(chatter))
                return
        }
        lastChatter = chatter
        listener?.operatorChanged(chatter)
    }

    private fun handleReceivedMessage(messageId: String, content: IncomingContent) {
        // The content's own messageId is preferred over the frame id.
        val msgId = content.messageId ?: messageId
        Log.i(TAG, "Received a message $msgId from live agent")

        syncLock.lock()
        try {
            Log.d(TAG, "*** handleReceivedMessage: running under locked syncLock !")
            messageManager.resumeDelayed(startChatMsg)
            listener?.messageArrived(msgId, content.text ?: "", content.timestamp, "agent")
            // lastReceivedId only advances when the content carries a messageId.
            updateLastReceivedId(content.messageId)
            handleOperatorUpdate(content)

        } finally {
            syncLock.unlock()
        }
        Log.d(TAG, "*** handleReceivedMessage: syncLock unlocked")
    }

    private fun onHistory(messages: ArrayList<IncomingContent>?) {
        Log.v(TAG, "onHistory:  received history response")

        syncLock.lock()
        try {
            Log.d(TAG, "*** onHistory: running under locked syncLock")

            // A reply arrived, so the timeout no longer needs to process retained messages.
            missedFetchTimeout?.cancel()
            missedFetchTimeout = null

            messages?.apply {
                Log.d(TAG,"Received ${count()} agent messages in history")
                // History items join the retained incoming messages, so they and any live messages
                // held during the fetch are delivered together in order.
                messageManager.addAll(messages)
                onMissedFetched()

            } ?: onMissedFetched()

        } finally {
            syncLock.unlock()
        }
        Log.d(TAG, "*** onHistory: syncLock unlocked")
    }

    // True when nothing was requested and no timer exists, or when the timer already completed and
    // ran onMissedFetched itself.
    private fun dismissHistoryResponse() = (missedFetchTimeout == null &&
                messageManager.get(getHistoryMsg) == null)
            || missedFetchTimeout?.isCompleted == true

    @Synchronized private fun onMissedFetched() {

        val retainedMessages = messageManager.incoming

        // The callback gets the retained count first (only when above zero), then FetchDone after
        // delivery.
        retainedMessages.count.takeIf { it > 0 }?.let { onMissedFetched?.invoke(it) } // update missed fetched with nMissed !!!
        processAutoFlowMessages()
        onMissedFetched?.invoke(FetchDone)
    }

    // Delivers retained messages in order: agent messages go straight to messageArrived and all
    // others go through handleRetainedMessage.
    private fun processAutoFlowMessages() {

        val messages = messageManager.incoming

        var lastMessageIdx = -1
        messages.forEachIndexed { i, msg ->
            if (msg.type ==  messageMsg) {
                listener?.messageArrived(msg.id, msg.content.text ?: "", msg.content.timestamp, "agent")
                if (msg.content.messageId != null)
                    lastMessageIdx = i

            } else handleRetainedMessage(msg)
        }

        // Only the last agent message with a messageId updates lastReceivedId and the operator,
        // which avoids one update per message.
        messages.get(lastMessageIdx)?.content?.let { last ->
            updateLastReceivedId(last.messageId)
            handleOperatorUpdate(last)
        }
        // Cleared so the same messages are not delivered again on the next flush.
        messages.clear()
    }

    private fun updateLastReceivedId(id: String?) {
        id?.let {
            Log.v(TAG, "updateLastReceivedId: sending lastReceivedMessage update $it")
            asyncDetails.lastReceivedId = it
            listener?.lastReceivedIdUpdate(it)
        }
    }

    // Dispatches by the type of the acked outgoing message; other types need no follow-up.
    internal fun onMessageAcked(message: Message<*>, ackMessage: IncomingMessage?) {
        when (message.type) {
            getHistoryMsg -> {
                // The ack only confirms the request. The history itself arrives separately, so a
                // timeout guards it.
                onPendingHistoryResponse()
            }
            startChatMsg -> {
                onStartChatAck(ackMessage)
            }
            finishChatMsg -> {
                // An acked finish closes the connection normally, which also unsubscribes the
                // sender topic.
                disconnect(WS_STATUS_OK,"user")
            }
            conversationMsg -> {
                // Reports delivery with the id the server echoed, falling back to the local id
                // when there is no ack frame.
                listener?.messageReceived(ackMessage?.responseTo ?: message.id,
                    message.content.text ?: "", message.content.timestamp, "system")
            }
        }
    }

    internal fun handleFailedMessage(message: Message<*>, ackMessage: Message<*>? = null, error: String) {

        when (message.type) {
            startChatMsg -> {
                Log.e(TAG,"!!! start-chat message failure: $error. disconnecting stomp connection.")
                // A failed start leaves the chat inactive and cancels the socket, which skips
                // unsubscribing.
                state = BoldChatState.ChatInactive
                listener?.error(503, error, UnavailableReason.NoConnection)
                disconnect(WS_STATUS_CANCELED,"canceled due to start timeout")
            }
            finishChatMsg -> {
                Log.e(TAG,"!!! finish-chat message failure: $error. disconnecting stomp connection.")
                disconnect(WS_STATUS_OK, "finish not acked")
            }
            conversationMsg -> {
                Log.e(TAG, "!!! failed to deliver message ${message.id}")
                listener?.error(-104, error, message.content)
            }
            // A failed history request still flushes whatever was retained, so the fetch completes
            // with FetchDone.
            getHistoryMsg -> {
                onMissedFetched()
            }
        }
    }

    private fun disconnect(wsStatus: Int, error: String? = null) {
        // The sender topic is only dropped on a normal close; canceled closes keep it.
        if (wsStatus == WS_STATUS_OK)
            unsubscribe()

        stompClient.disconnect(wsStatus, error)
    }

    private fun unsubscribe() = senderId?.let { it.toString().run { stompClient.unsubscribe(this, this) }}

    // If no history reply arrives within ackTimeout, retained messages are processed anyway and
    // the fetch is reported done.
    private fun onPendingHistoryResponse() {
        Log.v(TAG, "Received 'get-history-ack': Setting timeout on 'history' response")
        missedFetchTimeout = coScope.launch {
            delay(asyncDetails.ackTimeout)
            Log.w(TAG, "## history response timedout!")
            onMissedFetched()
        }
    }

    private fun onStartChatAck(ackMessage: IncomingMessage?) {
        val ackStatus = ackMessage?.let { (it.content).status } ?: "ack null"
        Log.v(TAG, "onStartChatAck: start-ack status $ackStatus")

        // A null result means the previous chat is treated as closed: shouldStartNewChat makes
        // onConnected generate a fresh senderId and send start-chat again.
        val handled = ackMessage.isNullOr({ it.content.status != "closed"}, ::onChatStarted)


        if (handled == null) {

            Log.d(TAG,"onStartChatAck: can't connect to a previous chat, was closed. state = $state")
            // Reconnecting is kept so the eventual onChatStarted reports chatReconnected rather
            // than chatStarted.
            if (state !=  BoldChatState.Reconnecting) {
                state = BoldChatState.Created
            }

            asyncDetails.shouldStartNewChat = true
            onConnected()
        }
    }

    private fun onChatStarted() {
        Log.v(TAG, "onChatStarted: with session state = $state, changing to ${BoldChatState.ChatActive}")
        // Outgoing conversation messages queued before the chat was active start flowing now.
        messageManager.outgoing.resume()
        when(state) {
            BoldChatState.Reconnecting -> listener?.chatReconnected()
            else -> listener?.chatStarted()
        }
        state = BoldChatState.ChatActive
    }

    override fun onError(reason: String?, message: String?) {
        Log.d(TAG, "onError: reason: $reason, message: \"$message\"")

        // A disconnection cancels the history timer and pauses the manager and reports -105.
        // Errors while still connected report -101, and any other error reports 503.
        val (errCode,reason) = if (reason == DISCONNECTION_ERROR) {
            missedFetchTimeout?.cancel()
            messageManager.pause()
            -105 to reason
        }
        else if(stompClient.isConnected) -101 to null
        else 503 to UnavailableReason.Error

        listener?.error(errCode, message, reason)
    }

    override fun onCreated() {
        Log.d(TAG, "socket was created")
        state = BoldChatState.Created
        listener?.chatCreated()
    }

    private fun clearPreviousData() {
        Log.v(TAG, "clearPreviousData:  state = $state")
        messageManager.incoming.clear()
        lastChatter = null
    }

    // Called on first connect and, through onReconnected, on reconnect. Each time it resubscribes
    // and sends start-chat again.
    override fun onConnected() {

        Log.i(TAG, "onConnected: Connection established to the stomp. state = $state")
        // Lets the manager handle incoming messages again after a pause.
        messageManager.incoming.resume()

        when (state) {
            // An active chat that reconnects is marked Reconnecting so the start ack reports
            // chatReconnected.
            BoldChatState.ChatActive ->
                state = BoldChatState.Reconnecting

            BoldChatState.Finished -> return
            else -> {
            }
        }

        // Remembered before senderId may change, so fetchMissed can request the older sender's
        // history.
        this.previousSenderId = senderId

        // A new time-based senderId is only generated when none exists or a new chat is requested;
        // otherwise the stored one resumes the chat.
        if (senderId == null || asyncDetails.shouldStartNewChat)
            senderId = // generate a new seed based on system time
                SystemUtil.syncedCurrentTimeMillis()

        senderId.toString().apply { stompClient.subscribe(this,this) }

        messageManager.activate()

        // Start-chat waits for an ack within ackTimeout; its outcome arrives in onMessageAcked or
        // handleFailedMessage.
        sendSpecialMsg(startChatMsg, asyncDetails.ackTimeout)
    }

    override fun onReconnected() {
        Log.i(TAG, "onReconnected: continue restarting connection flow. state = $state")
        // A reconnect resumes the existing sender, so onConnected keeps senderId.
        asyncDetails.shouldStartNewChat = false
        onConnected()
    }

    override fun onDisconnected(reason: DisconnectReason?) {

        Log.i(TAG, "StompClient disconnected due to: ${reason?.reason}")

        // Finished means the app ended the chat and ChatEnding means the visitor did; otherwise
        // the client's disconnect reason decides.
        val endedReason = when (state) {
            BoldChatState.Finished -> EndedReason.App
            BoldChatState.ChatEnding -> EndedReason.Visitor
            else ->
                // will be called only if not pressed end by user
                reason?.endedReason() ?: EndedReason.Unknown
        }

        state = BoldChatState.Finished

        listener?.let {
            it.chatEnded(endedReason)
        }
    }

    // Requires both the ChatActive state and a live socket; Reconnecting reports false.
    fun isActive(): Boolean = state == BoldChatState.ChatActive && stompClient.isConnected

    // forceClose sends finish without waiting for an ack. A graceful end waits for the ack, which
    // then disconnects.
    fun end(forceClose: Boolean) {

        Log.d(TAG, "end($forceClose), state = $state, stompClient.isConnected = ${stompClient.isConnected}")

        if (state == BoldChatState.Finished) // was already end
            return

        // Set before sending so onDisconnected can tell a forced end (App) from a visitor end
        // (Visitor).
        state = if (forceClose) {
           BoldChatState.Finished
        } else {
            BoldChatState.ChatEnding
        }

        // Stops further conversation messages once the chat is ending.
        messageManager.outgoing.pause()

        if (stompClient.isConnected) {
            sendSpecialMsg(finishChatMsg, if (forceClose) 0L else asyncDetails.ackTimeout, !forceClose)
        } else {
            if (forceClose)
                state = BoldChatState.Finished
            else {
                // With no connection, a normal user disconnect is simulated so the listener still
                // gets chatEnded with EndedReason.Visitor.
                onDisconnected(DisconnectReason(WS_STATUS_OK, DisconnectReason.create(WS_STATUS_OK, "user").reason))
            }
        }
    }

    // Start and finish messages get one try and a fresh timestamp.
    private fun sendSpecialMsg(type: MessageType, timeout: Long = asyncDetails.ackTimeout, expectAck: Boolean = true) {
        send(prepareMessage(type,timestamp = SystemUtil.generateTimestamp()), timeout, 1,  expectAck)
    }

    private fun send(message: Message<*>, timeout: Long = asyncDetails.ackTimeout, retries: Int = 1, expectAck: Boolean = true) {
        // Wraps the message with appId and the current senderId as its source, addressed to the
        // outgoing channel from the config.
        send(AsyncMessage(asyncDetails.appId, message, senderId.toString()), asyncDetails.outgoingChannel,
            timeout, retries, expectAck)
    }

    private fun prepareMessage(
        type: MessageType,
        id: String? = null,
        text: String? = null,
        timestamp: Long = SystemUtil.syncedCurrentTimeMillis()
    ): UserMessage {

        // A given id overrides the content's messageId; the message takes its id from the content.
        val content = UserContent(text, timestamp, userInfo = asyncDetails.userInfo)
            .apply { id?.let { messageId = it } }
        return UserMessage(type, content.messageId!!, content)
    }

    fun send(
        messageId: String? = null,
        timestamp: Long,
        message: String) {
        Log.d(TAG, "got message from user. active state = ${isActive()}")

        // User text gets up to 3 tries, so a lost ack does not fail the message at once.
        send(prepareMessage(conversationMsg, messageId, message, timestamp),retries = 3)
    }

    internal fun send(asyncMessage: AsyncMessage<*>, destination: String?, timeout: Long = asyncDetails.ackTimeout,
                      retries: Int = 1, expectAck: Boolean = true) {

        // History and conversation messages are queued through add. Start and finish go through
        // send so they are not held behind the queue. Other types are not sent.
        with(asyncMessage.payload.type) {
            when (this) {
                getHistoryMsg,
                conversationMsg -> {
                    messageManager.add(MessageJobData(asyncMessage, destination, timeout, retries, expectAck))
                }
                startChatMsg,
                finishChatMsg -> {
                    Log.v(TAG,"sending message ${asyncMessage.messageType} over parallel")
                    messageManager.send(MessageJobData(asyncMessage, destination, timeout, retries, expectAck))
                }
            }
        }
    }

    /**
     * To get the brandings
     * @param key the required key to access the required branding
     * @param fallback returned when no branding exists for [key]
     */
    fun getBranding(key: String, fallback: String? = null): String {
        // Lookup falls back to fallback and then to the key itself, so a missing "x" with no
        // fallback returns "x".
        return asyncDetails.brandings[key] ?: fallback ?: key
    }

    /**
     * To destruct the async session
     */
    fun destruct() {
        Log.v(TAG, "destruct:")
        // Cleared first so no callbacks reach the caller during teardown.
        listener = null
        if (stompClient.isConnected)
            unsubscribe()

        // The client is released after unsubscribing; the history timer and staged callback are
        // dropped so nothing fires afterwards.
        stompClient.release()
        messageManager.clear()
        missedFetchTimeout?.cancel()
        onMissedFetched = null
    }
}
