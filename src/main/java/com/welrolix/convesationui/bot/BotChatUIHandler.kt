/*
 * Connects a bot conversation engine to the chat UI. Statements from the input field or from
 * option taps go through post(), which shows them as chat elements and then sends them to
 * botChatHandler, unless a pending instant-feedback flow takes them instead. Engine callbacks come
 * back through handleEvent, which sends state, message, status, error and user-action events to
 * handlers. Those handlers show responses and quick options, update statement status, and open
 * channels, articles or web forms. Shared state includes chatStarted, activeForm, the optional
 * feedbackUIController and a one-shot onFirstLoad callback that holds the welcome message back
 * until the engine reports "started".
 */
package com.welrolix.convesationui.bot

import android.content.Context
import android.text.Html
import android.util.Log

import com.garrilio.core.ErrorEvent
import com.garrilio.core.IncomingElementEvent
import com.garrilio.core.MessageEvent
import com.garrilio.core.StateEvent
import com.garrilio.core.StatusEvent
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.fragments.ArticleFragment
import com.welrolix.convesationui.fragments.ArticleViewModel
import com.welrolix.convesationui.fragments.WebViewFragment
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.QuickOptionsElement
import com.welrolix.convesationui.structure.handlers.BaseChatUIHandler
import com.welrolix.convesationui.structure.handlers.FeedbackElementHandler
import com.welrolix.convesationui.structure.providers.AutocompleteBot
import com.welrolix.convesationui.structure.providers.AutocompleteProvider
import com.welrolix.convesationui.structure.providers.BotUiProvider
import com.welrolix.convesationui.utils.linkedArticleId
import com.welrolix.convesationui.views.autocomplete.ChatInputData
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.BotEventParams
import com.welrolix.nanoengine.bot.BotQueryEventParams
import com.welrolix.nanoengine.bot.WelrolixAPI
import com.welrolix.nanoengine.model.Channels
import com.welrolix.nanoengine.model.ChatChannel
import com.welrolix.nanoengine.model.NRChannel
import com.welrolix.nanoengine.model.PhoneChannel
import com.welrolix.nanoengine.model.configuration.ChatConfigurationProvider
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.statement.ArticleMeta
import com.welrolix.nanoengine.model.conversation.statement.ArticleRequest
import com.welrolix.nanoengine.model.conversation.statement.InputMethod
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.nanoengine.model.conversation.statement.PostbackRequest
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.nanoengine.model.conversation.statement.StatementFactory
import com.welrolix.nanoengine.model.conversation.statement.StatementOption
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.nonbot.EntitiesProvider
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.EventTrackerHandler
import com.welrolix.sdkcore.model.StatementModels
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.getStringResource
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.runMain

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns one BotChatHandler built from the account and registers itself as that handler's listener,
 * so every engine event comes back through handleEvent here.
 */
class BotChatUIHandler(context: Context, account: BotAccount) : BaseChatUIHandler(context),
    FeedbackElementHandler {
    companion object {

        const val TAG_BotChatUIHandler = "BotChatUIHandler"

    }

    /**
     * Set by onChatUILoaded when the welcome message is needed but the engine is not yet active;
     * it runs and is cleared on the first "started" state.
     */
    private var onFirstLoad: (() -> Unit)? = null
    internal lateinit var uiProvider: BotUiProvider
    /**
     * All engine, network and configuration calls in this class go through this handler.
     */
    internal var botChatHandler: BotChatHandler = BotChatHandler(account)
    /**
     * Reads and writes go through trackingDispatcher to botChatHandler.eventTracker, so setting
     * the tracker here or on botChatHandler has the same effect.
     */
    override var eventTracker: EventTrackerHandler?
        get() = trackingDispatcher.eventTracker
        set(value) {
            trackingDispatcher.eventTracker = value
        }

    override val isActive: Boolean
        get() = botChatHandler.isActive

    override val isLiveChat: Boolean
        get() = false

    /**
     * Evaluated on every read through botChatHandler, so a configuration update takes effect the
     * next time input data is built.
     */
    private val autocompleteEnabledConfig: Boolean
        get() = isEnabled("Autocomplete")

    override val scope: StatementScope
        get() = StatementScope.NanoBotScope

    /**
     * Stays null while the "InstantFeedback" feature is off or not yet checked; created by
     * initInstantFeedbackController and released in destruct.
     */
    private var feedbackUIController: InstantFeedbackController? = null

    private val trackingDispatcher = BotTrackingDispatcher()

    init {
        // Property initializers above run first, so botChatHandler already exists when this class
        // registers as its listener.
        botChatHandler.setListener(this)
    }

    /**
     * Created on the first inputCmpData call, using the same account as botChatHandler.
     */
    private val autocompleteProvider: AutocompleteProvider by lazy {
        AutocompleteProvider(
            source = AutocompleteBot(botChatHandler.account)
        )
    }

    override val configurationProvider: ConfigurationProvider?
        get() = botChatHandler.configurationProvider

    /**
     * chatStarted is set before the engine starts so that a later "network_connection" state can
     * restart it. The feedback controller is created before the first response can arrive. The
     * engine always receives null, whatever accountInfo was passed.
     */
    override fun startChat(accountInfo: AccountInfo?) {
        super.startChat(accountInfo)
        chatStarted = true
        initInstantFeedbackController()
        botChatHandler.startChat(null)
    }

    /**
     * forceClose is not used. Clearing chatStarted keeps a reconnection in handleState from
     * restarting the ended chat.
     */
    override fun endChat(forceClose: Boolean) {
        chatStarted = false
        botChatHandler.endChat()
    }

    /**
     * ArticleRequests skip showing and tracking and go straight to the feedback check. Every other
     * statement is injected after cleanPrevious. Incoming and system elements are only displayed.
     * Blank content is marked failed and not sent. A non-content or null element stops feedback
     * and is not sent. Only a content element that passes these checks is tracked and then sent,
     * either to a pending feedback controller or to botChatHandler.
     */
    override fun post(message: ChatStatement) {

        // The scope is stamped before injection and posting, so both the element and the request
        // carry NanoBotScope.
        message.scope = scope

        var hasPendingFeedback = false

        (message as? ArticleRequest) ?: run {

            (injectElement(message) {
                cleanPrevious()
            }).let {
                when (it) {
                    is ContentChatElement -> {
                        when (it.elementType()) {
                            // These element types are only displayed, so the method returns before
                            // any tracking or posting.
                            ChatElement.IncomingElement, ChatElement.SystemMessageElement -> return
                            else -> {}
                        }

                        if (it.content.isBlank()) {

                            // Status -1 is the same failure status that handleErrorEvent applies
                            // to failed statements.
                            updateStatus(it, -1)
                            Log.w(
                                TAG_BotChatUIHandler,
                                "posted message text is empty, request will not be passed to server."
                            )
                            return
                        }
                    }

                    else -> {
                        // A null injection result also lands here, because null is not a
                        // ContentChatElement.
                        feedbackUIController?.let { stopFeedback(it) }

                        return
                    }
                }
            }

            // This runs for each statement that passes the checks above, not only the first one.
            trackingDispatcher.trackFirstQuery("typed message")
        }


        // While feedback is pending, the controller consumes the statement and it is never posted
        // to the bot.
        feedbackUIController?.takeIf { it.isPending() }?.let {
            it.submit(message)
            enableAutocomplete()
            hasPendingFeedback = true
        }

        if (!hasPendingFeedback) {
            feedbackUIController?.let { stopFeedback(it) }

            botChatHandler.post(message)
        }
    }

    /**
     * The base class is torn down first, then the feedback controller is cleared and dropped, and
     * the engine is destroyed last.
     */
    override fun destruct() {

        super.destruct()

        Log.d(TAG_BotChatUIHandler, ":destruct")

        feedbackUIController?.clear()
        feedbackUIController = null

        botChatHandler.destruct()
    }

    /**
     * Builds a fresh ChatInputData on each call. onChatUILoaded passes false to keep input off
     * until injectFAQs enables it again after the welcome content.
     */
    private fun inputCmpData(enableInput: Boolean = true): ChatInputData {

        val data = ChatInputData()

        data.apply {

            autocompleteProvider = this@BotChatUIHandler.autocompleteProvider
            autocompleteEnabled = autocompleteEnabledConfig
            inputHints.idleHint = botChatHandler.configurationProvider?.getTextInputHint()
            voiceSettings = configureVoiceSettings(VoiceSupport.HandsFree)
            uploadEnabled = false
            // Typed text is wrapped with the current input source name and sent through post, so
            // it takes the same path as every other outgoing statement.
            onSend = { text ->
                post(OutgoingStatement(text.toString(), scope, this@BotChatUIHandler.inputSource.getName()))
            }
            typingMonitoringEnabled = false
            inputEnabled = enableInput
        }

        return data
    }

    /**
     * Input is always enabled here. Autocomplete is on only when both the argument and the
     * "Autocomplete" flag are true; handleFeedback passes false while feedback is pending.
     */
    private fun enableAutocomplete(enable: Boolean = true) {

        super.enableChatInput(true,
            inputCmpData().also {
                it.autocompleteEnabled = enable && autocompleteEnabledConfig
            })
    }

    /**
     * Resolves the resource id with its format arguments and returns the id itself when context is
     * null or the lookup yields null.
     */
    override fun provide(id: String, vararg formatArgs: String): String {

        return context?.run {

            getStringResource(id, *formatArgs)
        } ?: id
    }

    /**
     * Returns this handler so calls can be chained.
     */
    fun setEntitiesProvider(provider: EntitiesProvider?) = this.also {

        it.botChatHandler.setEntitiesProvider(provider)
    }

    override fun setConfigurationProvider(provider: ConfigurationProvider): ConfigurationLoaded {

        // A provider that is not a ChatConfigurationProvider becomes null here, which leaves the
        // bot without configuration.
        botChatHandler.configurationProvider = provider as? ChatConfigurationProvider

        // The caller is expected to notify this listener once the configuration has loaded.
        return ConfigurationUpdateListener()
    }

    inner class ConfigurationUpdateListener : ConfigurationLoaded{

        /**
         * The result value is ignored. If no controller exists yet it is created, because the new
         * configuration may have turned "InstantFeedback" on. Otherwise the existing controller
         * gets the refreshed feedback configuration.
         */
        override fun onComplete(result: DataStructure<Boolean>) {

            botChatHandler.onConfigurationUpdate()

            if (feedbackUIController == null) {

                initInstantFeedbackController()

            } else feedbackUIController?.feedbackConfiguration = botChatHandler.getFeedbackConfig()
        }
    }

    /**
     * Does nothing when a controller already exists, and only logs when the feature is off. The
     * lambdas below connect the controller to this handler's posting, storage and element methods.
     */
    private fun initInstantFeedbackController() {

        if (botChatHandler.isEnabled("InstantFeedback")) {

            Log.i(TAG_BotChatUIHandler, "Instantiating feedbackUIController!")
            if (feedbackUIController == null) {

                feedbackUIController = InstantFeedbackController(
                    botChatHandler.getFeedbackConfig(),
                    botChatHandler.account
                ).apply {

                    // Any open form or article is popped before a feedback request is posted.
                    postRequest = { request, callback ->

                        validateChatDisplay()

                        botChatHandler.postRequest(request, callback)
                    }

                    registerFeedback = { id, feedback ->

                        botChatHandler.registerFeedback(id, feedback)
                    }

                    getRegisteredFeedback = { id ->

                        botChatHandler.getRegisteredFeedback(id)
                    }

                    // Each call is forwarded to this class's own implementation, except
                    // removeElements, which goes to chatDelegate and does nothing while
                    // chatDelegate is null.
                    elementHandler = object : FeedbackElementHandler {
                        override fun removeElements(predicate: (ChatElement) -> Boolean) {

                            this@BotChatUIHandler.chatDelegate?.removeElements(predicate)
                        }

                        override fun intercept(element: ChatElement): Boolean {

                            return this@BotChatUIHandler.intercept(element)
                        }

                        override fun storeElement(element: ChatElement) {

                            this@BotChatUIHandler.storeElement(element)
                        }

                        override fun injectElement(
                            element: ChatElement,
                            preInject: (() -> Unit)?
                        ): ChatElement? {
                            return this@BotChatUIHandler.injectElement(element, preInject)
                        }

                        override fun injectElement(
                            statement: ChatStatement,
                            preInject: (() -> Unit)?
                        ): ChatElement? {
                            return this@BotChatUIHandler.injectElement(statement, preInject)
                        }

                        @Deprecated("timestamp -> id")
                        override fun updateElement(timestamp: Long, element: ChatElement?) {

                            this@BotChatUIHandler.updateElement(timestamp, element)
                        }

                        override fun updateElement(id: String, element: ChatElement?) {

                            this@BotChatUIHandler.updateElement(id, element)
                        }

                        override fun updateStatus(chatElement: ContentChatElement, status: Int) {

                            this@BotChatUIHandler.updateStatus(chatElement, status)
                        }

                        override fun updateStatus(statement: ChatStatement?, status: Int) {

                            this@BotChatUIHandler.updateStatus(statement, status)
                        }
                    }

                    // A null exception means success and clears the previous transient elements.
                    // Otherwise the exception goes through handleErrorEvent and from there to the
                    // listener.
                    onFeedbackResult = { exception ->

                        Log.i(
                            "feedback", ">> feedback post " + (exception?.let {
                                "failed $exception"
                            } ?: "success")
                        )

                         exception?.let {

                            handleErrorEvent(ErrorEvent(it))


                        } ?: run{

                            cleanPrevious()

                         }


                    }
                }
            }

        } else Log.i(TAG_BotChatUIHandler, "Instant feedback is disabled")
    }

    /**
     * On success, a non-empty welcome response is shown with its quick options, then the FAQs. On
     * any error the failure is reported and the FAQs are still injected, so chat input is enabled
     * again either way.
     */
    private fun injectWelcomeMessage() {

        botChatHandler.getWelcomeArticle(object : OnStatementResponse {

            override fun onResponse(response: StatementResponse) {

                response.error?.run {

                    onError(this)

                } ?: run {
                    if (!response.isEmpty()) {
                        // Options are injected only when the article element itself was injected.
                        injectElement(response)?.let { injectOptions(response) }
                    }

                    injectFAQs(this@BotChatUIHandler)

                }

            }

            // Data takes priority over error. When both are missing, a general_error with "Empty
            // response" is raised.
            override fun onResponse(response: Response<StatementResponse>) {

                response.data?.let {

                    onResponse(it)

                } ?: response.error?.let {

                    onError(it)

                } ?: onError(NRError("general_error", "Empty response"))

            }

            override fun onError(error: NRError) {
                Log.e(TAG_BotChatUIHandler, "failed to get welcome article: $error")

                // The original description is logged above and then replaced with the localized
                // message before the error goes to the listener.
                error.description = getString("R.string.failed_welcome_article_retrieval")

                listener?.handleEvent("error", ErrorEvent(error))

                injectFAQs(this@BotChatUIHandler)
            }
        })
    }

    // FAQs are injected a second after the welcome article, then the chat input is re-enabled
    private fun injectFAQs(handler: BotChatUIHandler): Job {
        // Runs in uiScope, so the delay and injection do not block the callback that called this.
        return handler.uiScope.launch {
            delay(1000)

            handler.botChatHandler.getFAQs()?.let {
                handler.injectElement(it)
            }

            // Input is enabled even when getFAQs returns null.
            handler.enableChatInput(true, handler.inputCmpData())
        }
    }

    /**
     * When the statement is not a StatementResponse, a blank one supplies the article id and text.
     * Callers pass "5" for phone, "4" for ticket links, "1" for ticket forms and "3" for chat.
     */
    private fun reportChanneling(type: String, to: String?, statement: ChatStatement) {
        val statementResponse = (statement as? StatementResponse)
            ?: StatementResponse("", scope)
        botChatHandler.report(type, to, statementResponse.articleId, statementResponse.statement)
    }

    override fun isEnabled(featureName: String): Boolean {
        return botChatHandler.isEnabled(featureName)
    }

    /**
     * "user_action", "error" and "message" events must carry the matching subtype, because they
     * are cast with as. "state" and "statement_status" use safe casts, so a mismatched type is
     * dropped. Unknown names go to the base class.
     */
    override fun handleEvent(name: String, event: Event) {
        Log.d(TAG_BotChatUIHandler, "handleEvent: $name")
        when (name) {
            "state" -> handleState(event as? StateEvent)
            "user_action" -> handleUserAction(event as UserEvent)
            "statement_status" -> {
                (event as? StatusEvent)?.let {
                    updateStatus(it.statement, it.status)
                }
            }
            "error" -> handleErrorEvent(event as ErrorEvent)
            "message" -> handleMessageEvent(event as MessageEvent)
            "data" -> listener?.handleEvent(
                "data",
                event
            )
            else -> {
                super.handleEvent(name, event)
            }
        }

        // Runs after whichever branch handled the event, including the base-class branch.
        event.postEvent?.invoke()
    }


    /**
     * Only "statement_error" events mark a statement as failed. The statement is taken from the
     * event data, or from the data of an NRError held there, and updated on the main thread. Every
     * error is then passed on to the listener whatever its code.
     */
    private fun handleErrorEvent(event: ErrorEvent) {
        val errorEvent = event.takeIf { it.code == "statement_error" }
        errorEvent?.let {
            it.runMain {
                ((this.data as? ChatStatement)
                    ?: (this.data as? NRError)?.data as? ChatStatement)
                    ?.let { it1 -> updateStatus(it1, -1) }
            }

        }
        listener?.handleEvent("error", event)
    }

    /**
     * Only StatementResponse messages are handled. Each one is tracked, its originating request is
     * marked OK, and postback answers are patched: for a postback with article id 42 and a
     * response id of 0, the response gets id 42 and keeps its text. Otherwise a non-blank postback
     * text replaces the statement text.
     */
    private fun handleMessageEvent(event: MessageEvent) {

        (event.message as? StatementResponse)?.let { statementResponse ->


            trackingDispatcher.trackResponse(statementResponse)

            statementResponse.statementRequest?.let { request ->
                updateStatus(request, StatementModels.StatusOk)

                (request as? PostbackRequest)?.let { postback ->
                    if (postback.postbackArticleId != 0L && statementResponse.articleId == 0L) {
                        statementResponse.articleId = postback.postbackArticleId

                    } else if (postback.text.isNotBlank()) {

                        statementResponse.statement = postback.text
                    }
                }
                Log.i(
                    "feedback", "got response with id " + statementResponse.articleId
                            + ", " + statementResponse.log()
                )
            }

            // injectResponse returns the QuickOptionsElement only for responses with quick options
            // and no inline options, so the automatic channel below runs only for those.
            injectResponse(statementResponse)?.let { element ->
                (element as? QuickOptionsElement)?.let {
                   statementResponse.articleMeta?.run {
                       // With chatEscalationAction 4, the first channel from findFirstChannel(3)
                       // is opened at once through handleChannel, without a user tap.
                       if (chatEscalationAction == 4) {
                           val first =
                               statementResponse.optionsHandler.findFirstChannel(3)

                           if (first != null) {
                               Log.d(
                                   "PushChat",
                                   "pushchat channel was found. activating chat channel ${first.name}"
                               )

                               handleChannel(first, statementResponse)

                           } else Log.d(
                               "PushChat",
                               "No chat channel for high Value PushChat article ${statementResponse.articleId}"
                           )

                       }
                   }
                }

            }
        }
    }

    /**
     * Clears the previous transient elements before injecting. After a successful injection,
     * feedback-enabled responses are passed to the controller. The result is the options element
     * when one was injected, otherwise the content element, and null when the content injection
     * failed (in that case no options are injected).
     */
    private fun injectResponse(statement: StatementResponse): ChatElement? {

        return injectElement(statement) {
            cleanPrevious()
        }?.also {

            if (statement.feedbackEnabled) {
                feedbackUIController?.handleMessage(statement, context)
            }

        }?.let { return injectOptions(statement) ?: it }


    }

    /**
     * Quick options get their own element only when there are no inline options; otherwise this
     * returns null.
     */
    private fun injectOptions(statementResponse: StatementResponse): ChatElement? {

        return statementResponse.optionsHandler.run {
            if (hasQuickOptions() && !hasInlineOptions()) {
                injectElement(
                    QuickOptionsElement(
                        statementResponse.optionsHandler.quickOptions,
                        statementResponse
                    )
                )
            } else null
        }
    }

    /**
     * A null event is ignored. Only "started" fires the deferred welcome callback, and it does so
     * once. States without a branch go to the listener.
     */
    override fun handleState(event: StateEvent?) {
        event ?: return

        when (event.state) {
            "started" -> {
                listener?.handleEvent("state", event)

                onFirstLoad?.invoke()
                onFirstLoad = null

            }

            "chat_window_loaded" -> {
                onChatUILoaded(event)
            }

            "context_attached_to_chat_window" -> super.handleState(event)

            "ended" -> super.handleState(event)

            "network_connection" -> {
                // The event data must be a Boolean. The engine is restarted only when connectivity
                // is back, the chat was started and not ended, and the engine is inactive.
                if (event.data as Boolean && chatStarted && !botChatHandler.isActive) {

                    botChatHandler.startChat(null)
                }
            }

             else -> listener?.handleEvent("state", event)

        }

    }

    /**
     * A true Boolean in the event data disables input and requests the welcome message. Missing or
     * non-Boolean data counts as false, which enables input and injects nothing. If the engine is
     * not active yet, the request waits in onFirstLoad.
     */
    private fun onChatUILoaded(event: StateEvent) {

        val noWelcomeMessage = (event.data as? Boolean) ?: false

        enableChatInput(true, inputCmpData(noWelcomeMessage.not()))

        if (noWelcomeMessage) {

            if (botChatHandler.isActive) {

                injectWelcomeMessage()

            } else {
                onFirstLoad = { injectWelcomeMessage() }
            }
        }
    }

    /**
     * Input stays enabled while paused, but autocomplete is off and no send callback is set.
     */
    override fun onPause() {
        super.onPause()

        Log.d(TAG_BotChatUIHandler, "Bot handler is paused")

        botChatHandler.onPause()

        inputCmpData().also {

            it.autocompleteEnabled = false
            it.onSend = null

            super.enableChatInput(true, it)
        }

    }

    /**
     * Rebuilds the full input data, which restores autocomplete and the onSend callback removed in
     * onPause.
     */
    override fun onResume() {
        super.onResume()

        Log.d(TAG_BotChatUIHandler, "Bot handler resuming")

        botChatHandler.onResume()

        enableChatInput(true, inputCmpData())
    }

    /**
     * The base class sees every action first. Element events clear any in-progress feedback and
     * then handle options, links or article opening. Other events clear feedback too, except
     * "userTyping", which is only logged so that typing does not end a pending feedback.
     */
    override fun handleUserAction(event: UserEvent) {
        super.handleUserAction(event)

        (event as? IncomingElementEvent)?.let {

            clearInProgressFeedback(it)

            when (event.action) {
                "option_selection", "quick_option_selection" -> handleUserOptionSelectionAction(
                    it
                )

                "link_clicked" -> handleUserActionLink(it)

                "open_article" -> handleOpenArticle(it.statement as StatementResponse)


                else -> {

                }

            }

        } ?: run {

            if (event.action == "userTyping") {
                Log.v("userTyping", ">> user typing event : ${event.data}")

            } else {

                clearInProgressFeedback(event)

                when (event.action) {
                    "linked_article" -> handleLinkedArticle(
                        when (event.data) {
                            is String -> (event.data as String).toLong()

                            is Long -> event.data as Long

                            else -> {
                                // A non-numeric String throws from toLong. Other unsupported types
                                // fall back to id 0, which is still passed to handleLinkedArticle.
                                Log.e(
                                    TAG_BotChatUIHandler,
                                    "article id in userEvent.data has unsupported type"
                                )
                                0L
                            }
                        }
                    )

                    "file_upload" ->
                        listener?.handleEvent(
                            event.type,
                            event
                        )

                    "feedback" -> (event.data as? StatementOption)?.let { handleFeedback(it) }

                    "link_clicked" -> handleUserActionLink(event)

                    else -> {}
                }

            }

        }
    }

    /**
     * Data that is not a String is ignored.
     */
    private fun handleUserActionLink(userEvent: Event) {

        (userEvent.data as? String)?.let {

            handleLink(it)
        }
    }

    /**
     * The controller is stopped unless the event is itself feedback: a "feedback" action or a
     * QuickOption of type "feedback_state". The non-short-circuit or evaluates both checks.
     */
    private fun clearInProgressFeedback(userEvent: Event) {

        feedbackUIController?.run {

            val isFeedbackAction = (userEvent as? UserEvent)?.action == "feedback"
            val isFeedbackOption = (userEvent.data as? QuickOption)?.type == "feedback_state"

            if (isFeedbackOption or isFeedbackAction) null else this

        }?.let { stopFeedback(it) }
    }

    /**
     * Autocomplete is enabled again only when stop() reports that something was actually stopped.
     */
    private fun stopFeedback(feedbackController: InstantFeedbackController) {

        if (feedbackController.stop()) {

            enableAutocomplete()
        }
    }

    /**
     * QuickOption data goes to the option handler and NRChannel data to channel handling; any
     * other data is ignored.
     */
    private fun handleUserOptionSelectionAction(event: IncomingElementEvent) {


        when (event.data) {

            is QuickOption -> onQuickOptionSelection(
                event.data as QuickOption,
                event.statement,
                event.action
            )

            is NRChannel -> handleChannel(event.data as NRChannel, event.statement)

            else -> {}
        }
    }

    private fun onQuickOptionSelection(
        quickOption: QuickOption,
        statement: ChatStatement,
        action: String
    ) {
        // Tracked before posting, as post() tracks a first query "typed message" itself. Welcome
        // options are tracked as "faq" below; every other option, including one with no type,
        // counts as "quickOption".
        if (quickOption.type != "welcome") {
            trackingDispatcher.trackFirstQuery("quickOption")
        }

        // An option with a null type gets only the tracking above. The "postback" and "welcome"
        // branches require the statement to be a StatementResponse, because they cast it with as.
        quickOption.type?.let { type ->

            when (type) {

                "postback" -> handlePostback(quickOption, statement as StatementResponse)

                "welcome" -> {
                    trackingDispatcher.trackFirstQuery("faq")

                    // A welcome option with a non-blank postback goes through handlePostback.
                    // Otherwise its text is posted as if typed.
                    if (quickOption.postback?.isNotBlank() == true) {

                        handlePostback(quickOption, statement as StatementResponse)

                    } else {

                        post(OutgoingStatement(quickOption.text))
                    }
                }

                "url" -> handleUrlQuickOption(quickOption, action)

                "clickToCall" -> {
                    val phoneNumber = quickOption.phoneNumber
                    // The option's "postback" data is reported as the target of the channeling.
                    handlePhoneNumber(phoneNumber, quickOption.getData("postback"), statement)
                }

                "feedback_state" -> {

                    if (quickOption is StatementOption) {
                        handleFeedback(quickOption)
                    }
                }

            }
        }
    }

    /**
     * Does nothing without a controller, or unless the option value is a FeedbackEvent and its
     * statement is a StatementResponse. If feedback is still pending afterwards, autocomplete is
     * turned off, and post will submit the next typed text to the controller.
     */
    private fun handleFeedback(option: StatementOption) {

        if (feedbackUIController == null) return

        (option.value as? FeedbackEvent)?.let { feedback ->
            (option.statement as? StatementResponse)?.also {

                Log.d(
                    "feedback",
                    "BotChatUIHandler:handleFeedback: passing feedback event for statement "
                            + it.articleId
                )
                feedbackUIController!!.handleFeedbackAction(it, feedback)

                if (feedbackUIController!!.isPending()) {

                    enableAutocomplete(false)
                }
            }

        }
    }

    /**
     * Only "quick_option_selection" clears previous elements; inline "option_selection" does not.
     * The URL goes straight to the listener, so linked-article URLs are not resolved here, unlike
     * in handleLink.
     */
    private fun handleUrlQuickOption(quickOption: QuickOption?, action: String) {
        if (action == "quick_option_selection") cleanPrevious()
        quickOption?.url?.let {
            // HTML entities in the stored URL are decoded, e.g. "a?x=1&amp;y=2" becomes
            // "a?x=1&y=2".
            val linkUrl = Html.fromHtml(it).toString()
            listener?.handleEvent("user_action", UserEvent("link_clicked", linkUrl))
        }
    }

    /**
     * Tracks the "Phone" channel, reports it with type "5" and leaves the dialing to the listener.
     */
    private fun handlePhoneNumber(phoneNumber: String, apiName: String?, statement: ChatStatement) {
        trackingDispatcher.trackChannel("Phone")
        reportChanneling("5", apiName, statement)
        listener?.handleEvent(
            "user_action",
            UserEvent("phone_number_clicked", phoneNumber)
        )
    }

    /**
     * Any open form is popped before the request. post then sends the ArticleRequest without
     * injecting or tracking it.
     */
    private fun handleLinkedArticle(articleId: Long) {
        validateChatDisplay()

        post(ArticleRequest(articleId))
    }

    /**
     * URLs that yield a linked article id become in-chat article requests; all others are
     * forwarded to the listener.
     */
    private fun handleLink(url: String) {
        url.linkedArticleId()?.let {
            handleLinkedArticle(it)

        } ?: listener?.handleEvent("user_action", UserEvent("link_clicked", url))
    }

    /**
     * A channel with a linkUrl is handled as a link and reported with "4". Without one, it is
     * reported with "1", and a web form built from the account, channel, article id and statement
     * text is shown. The form removes itself on dismissal and sends its errors through
     * handleErrorEvent.
     */
    private fun handleTicketChannel(channel: NRChannel, statement: ChatStatement) {
        trackingDispatcher.trackChannel("Ticket")

        channel.linkUrl?.let {
            handleLink(it)
            reportChanneling("4", channel.name, statement)

        }
            ?: run {

                reportChanneling("1", channel.name, statement)

                val statementResponse = (statement as? StatementResponse)
                    ?: StatementResponse("", scope)

                val webContentFragment =
                    WebViewFragment.newInstance(
                        WelrolixAPI.ApiFactory.createFormApi(
                            botChatHandler.account, channel,
                            statementResponse.articleId,
                            statementResponse.statement
                        )
                    )

                webContentFragment.apply {

                    setListener(object : WebViewFragment.WebFormListener {

                        override fun onDismiss(result: String?) {

                            this@BotChatUIHandler.chatDelegate?.removeFragment(this@apply)

                        }

                        override fun onError(error: NRError) {

                            handleErrorEvent(ErrorEvent(error))
                        }
                    })

                    chatDelegate?.showFragment(this, true)

                }
            }

    }

    /**
     * Voice is turned off first. For a StatementResponse, the channel's text is shown as an
     * outgoing element after cleanPrevious, and a null injection skips the channel. Other
     * statement types reach the dispatch below without anything being shown.
     */
    private fun handleChannel(channel: NRChannel, statement: ChatStatement) {

        deactivateVoice()

        // the channel is skipped only when its outgoing element failed to be injected
        channel.takeIf {
            (statement is StatementResponse) &&
                    injectElement(LocalChatElement(0, OutgoingStatement(channel.text.orEmpty(), scope), 1)) {
                        cleanPrevious()
                    } == null
        } ?: run {
            when (channel.getChannelType()) {
                Channels.PhoneNumber -> {
                    // A PhoneChannel with a null number does nothing, not even tracking.
                    val phoneNumber = (channel as PhoneChannel).phoneNumber
                    phoneNumber?.let {
                        handlePhoneNumber(it, channel.name, statement)
                    }
                }

                Channels.Chat ->
                    handleChatChannel(channel as ChatChannel, statement)


                Channels.Ticket -> {
                    handleTicketChannel(channel, statement)
                }
            }
        }
    }

    /**
     * Pops the back stack of the active form's fragment manager and forgets that form. This runs
     * before article requests, feedback requests and chat handoff.
     */
    private fun validateChatDisplay() {

        Log.v("article", "validateChatDisplay:")

        activeForm?.run {

            fragmentManager?.popBackStack()
        }

        activeForm = null
    }

    /**
     * The chat provider is tracked only when it is non-null. The live chat itself is started by
     * the listener from the "chat" event, which carries the channel.
     */
    private fun handleChatChannel(channel: ChatChannel, statement: ChatStatement) {
        reportChanneling("3", channel.name, statement)
        channel.chatProvider?.let {
            trackingDispatcher.trackChannel("LiveAgent", it)
        }
        validateChatDisplay()
        listener?.handleEvent("chat", Event("chat", channel))
    }


    /**
     * Fills the ArticleViewModel from the delegate's provider and uses the pair's second value as
     * the observing owner. isArticle is true unless the request is a postback with article id 0.
     * In that case the statement text becomes the meta's transformedTitle. With no view model the
     * method logs and shows nothing.
     */
    private fun handleOpenArticle(statement: StatementResponse) {

        val models = chatDelegate?.viewModelProvider

        val viewModel = models?.first?.let {
            it.get(ArticleViewModel::class.java) to models.second
        } ?: (null to null)

        viewModel.first?.apply {

            articleResponse = statement

            isArticle = (statement.statementRequest as? PostbackRequest)?.let {
                it.postbackArticleId != 0L
            } ?: true

            (if (isArticle.not()) statement else null)?.run {
                this.statement?.let {
                    this.articleMeta = ArticleMeta(transformedTitle = it)
                }
            }

            botAccount = botChatHandler.account
            articleUIProvider = uiProvider.articleUIProvider

            setFeedbackData(
                feedbackUIController?.getFeedbackElement(statement, context),
                botChatHandler.getFeedbackConfig()
            )

            generateFeedbackView = { context, element ->

                uiProvider.feedbackUIProvider.overrideFactory.create(context, element)
            }

            viewModel.second?.run {

                // Existing observers are removed before new ones are added, so opening articles
                // again does not stack duplicate handlers.
                this@apply.onEvent.removeObservers(this)
                this@apply.onEvent.observe(this) {

                    it?.run {
                        handleEvent(it.type, it)
                    }
                }

                this@apply.onPostRequest.removeObservers(this)
                this@apply.onPostRequest.observe(this) {

                    it?.run {

                        this@BotChatUIHandler.postRequest(it.first, it.second)
                    }
                }

                this@apply.observeDismissal(this) { key ->

                    Log.d("article", "---> Got article page dismissal event, $activeForm")

                    // Only a dismissal of the current form clears activeForm, so an old fragment's
                    // dismissal does not drop a newer one.
                    if (activeForm?.tag == key) {

                        activeForm = null
                    }
                }
            }

        }

        if (viewModel.first == null) {
            Log.w("articleFragment", "Data viewmodel is null, article readmore can't be opened!")
            return
        }

        chatDelegate?.let { delegate ->

            val articleFragment = ArticleFragment.create()

            delegate.showFragment(
                articleFragment, true,
                arrayOf(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
            )

            activeForm = articleFragment
        }
    }

    /**
     * Used for requests from the article view model. Unlike the feedback controller's lambda, it
     * does not pop the active form first.
     */
    private val postRequest: ((StatementRequest, OnDataResponse<*>) -> Unit) =

        { request: StatementRequest, callback: OnDataResponse<*> ->

            botChatHandler.postRequest(request, callback)
        }

    /**
     * A channel takes priority over a postback. A postback without a channel is posted as a
     * statement built by StatementFactory. With neither, the option is only logged.
     */
    private fun handlePostback(quickOption: QuickOption, statement: StatementResponse) {
        if (quickOption.postback != null || quickOption.nRchannel != null) {
            quickOption.nRchannel?.let {
                handleChannel(it, statement)
            } ?: post(StatementFactory.create(quickOption))
        } else
            Log.e(TAG_BotChatUIHandler, "handlePostback: postback is invalid and won't be posted.")
    }

    inner class ElementCrumbs(var timestamp: Long) {
        var optionsStamp: Long? = null
    }

    /**
     * Builds tracking parameter objects and passes them to trackEvent. The knowledge-base language
     * is set only when the configuration provides one.
     */
    private inner class BotTrackingDispatcher{

        var eventTracker: EventTrackerHandler?
            get() = botChatHandler.eventTracker
            set(value) {
                botChatHandler.eventTracker = value
            }

        /**
         * Builds and sends the event on every call. contextsNumber is the account's context count,
         * for example "3" for three contexts, and is left unset when contexts is null.
         */
        fun trackFirstQuery(from:String){

            BotEventParams("KEY - First Query to Bot Sent").apply {

                botChatHandler.account.run {

                    this.contexts?.also {

                        this@apply.contextsNumber = it.size.toString()
                    }
                }


                botChatHandler.configurationProvider?.getKbLanguageCode()?.let{

                    this.kbLanguage = it
                }

                this.from = from

            }.also {

                trackEvent(it)

            }

        }


        /**
         * The input method comes from stateStorage and defaults to ManuallyTyped. answerReadUp is
         * "true" only for voice input. The question length is "0" without a request. A response
         * text "Hello" gives answerLength "5". answerType is empty for carousels, "list" for
         * inline options and "simple" otherwise.
         */
        fun trackResponse(statement:StatementResponse){

            BotQueryEventParams().apply {

                val inputMethod = stateStorage.get(
                    "inputSource",
                    InputMethod.ManuallyTyped
                ) ?: InputMethod.ManuallyTyped

                this.answerReadUp = (inputMethod == InputMethod.Voice).toString()
                this.questionLength = statement.statementRequest?.text?.length?.toString() ?: "0"
                this.answerLength = statement.text.length.toString()
                val optionsCount =
                    if (statement.optionsHandler.hasInlineOptions())
                        // The count is the persistent options' size only when inline options
                        // exist, otherwise "0". It is null when persistentOptions is null.
                        statement.optionsHandler.persistentOptions?.size?.toString() else "0"
                this.answerCount = optionsCount
                this.from = inputMethod.getTrackingForm()

                val type = when {
                    statement.responseType == "carousel" -> ""
                    statement.optionsHandler.hasInlineOptions() -> "list"
                    else -> "simple"
                }

                this.answerType = type

                botChatHandler.configurationProvider?.getKbLanguageCode()?.let{

                    this.kbLanguage = it
                }

            }.also {

                trackEvent(it)

            }
        }

        /**
         * to names the channel kind used by the callers: "Phone", "Ticket" or "LiveAgent".
         * chatProvider is added only when given.
         */
        fun trackChannel(to:String, chatProvider:String? = null) {

            BotEventParams("KEY - Channeled").apply {

                botChatHandler.configurationProvider?.getKbLanguageCode()?.let{

                    this.kbLanguage = it
                }

                chatProvider?.let {  this.chatProvider = it }

                this.to = to

            }.also {
                trackEvent(it)
            }

        }

    }

}
