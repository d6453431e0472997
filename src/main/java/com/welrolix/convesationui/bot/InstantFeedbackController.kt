/*
 * Runs the instant-feedback flow of a chat. It puts a feedback element on each statement that
 * allows feedback and posts the user's choice. A negative choice leads to a follow-up question,
 * reason options, an optional action prompt and a typed reason. Posting, feedback registration and
 * UI changes go through replaceable function properties and elementHandler, which by default only
 * log or do nothing. The steps share three fields, feedbackElement, prevEventId and
 * pendingUserFeedback, and clear() resets all of them. handleMessage starts the flow,
 * handleFeedbackAction or submit moves it on, and wrapUpFeedback or stop ends it.
 */
package com.welrolix.convesationui.bot

import android.content.Context
import android.util.Log
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.elements.IncomingChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.QuickOptionsElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import com.welrolix.convesationui.structure.feedback.FeedbackOption
import com.welrolix.convesationui.structure.handlers.FeedbackElementHandler
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.FeedbackConfiguration.NegativeOptionAction
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.ApprovalResponse
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.conversation.ChannelingRequest
import com.welrolix.nanoengine.model.conversation.FeedbackRequest
import com.welrolix.nanoengine.model.conversation.statement.IncomingStatement
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.nanoengine.model.conversation.statement.StatementOption
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementModels
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type

/**
 * The instant-feedback controller handles the instant feedback  flow and elements.
 */
class InstantFeedbackController(var feedbackConfiguration: FeedbackConfiguration, private val botAccount: BotAccount) {

    /**
     * The handler is an empty object implementation, so until a real handler is assigned, every UI
     * call runs the interface's default members.
     */
    var elementHandler: FeedbackElementHandler = object: FeedbackElementHandler{}
    /**
     * The default only logs FeedbackRequest instances and never calls the callback, so
     * OnFeedbackResponse never runs and the flow stops after the first post.
     */
    var postRequest: (StatementRequest, OnDataResponse<*>)->Unit =  {request, _ ->
        (request as? FeedbackRequest)?.apply { Log.i("feedback", "Dummy posting feedback request of type $type on article $articleId") }
    }
     /**
      * Called with the article id and posted type after each successful feedback post, before the
      * statement's element is rebuilt.
      */
     var registerFeedback: (Long, String)->Unit = { articleId, feedbackType ->
        Log.i("feedback", "Dummy feedback registration method. registering [article:$articleId, feedbackType:$feedbackType]")
    }

    /**
     * Used only when a new feedback element is made for a statement whose metadata has no type.
     * The default "none" then becomes the element's selected type.
     */
    var getRegisteredFeedback: (Long)-> String? = { articleId ->
        Log.i("feedback", "Dummy feedback registration checkup method. lokking for article:$articleId feedback state")
        "none"
    }

    /**
     * Gets null once per feedback event, when the first post succeeds, or an error when that first
     * post fails. Later posts in the same event never report here.
     */
    var onFeedbackResult: (NRError?)->Unit = {
        val result = if (it == null) "success" else "failed $it"
        Log.i("feedback", ">> feedback post $result")
    }

    /**
     * Element of the statement currently in the feedback flow. Each handleMessage call overwrites
     * it, possibly with null.
     */
    private var feedbackElement: FeedbackElement? = null
    /**
     * Event id from the last successful post. Null means nothing has succeeded yet in this flow,
     * and onFeedbackResponse uses that to spot the first post.
     */
    private var prevEventId: String? = null
    /**
     * Set only by alertPending, with the statement and the reason. Non-null means a typed answer
     * is awaited and submit will post it.
     */
    private var pendingUserFeedback: Map<String, Any?>? = null

    /**
     * Timestamp of the last QuickOptionsElement injected through injectOptions.
     */
    internal var lastOptions: Long? = null

    /**
     * Feedback action types, used as the type of the [FeedbackEvent] set on the feedback options.
     */
    object Data {
        /**
         * A feedback type selection, the action data holds the selected feedback type.
         */
        const val Type = "type"

        /**
         * Submission of the user input on a pending negative feedback, the action data holds the user text.
         */
        const val Submit = "userFeedback"

        /**
         * A negative feedback option selection, the action data holds the selected [NegativeOptionAction].
         */
        const val BadOption = "badOption"

        /** Selection of the action option of a [NegativeOptionAction] that has an action prompt,
         * the action data holds the [NegativeOptionAction]. The user input is then awaited.
         */
        const val AlertPending = "alertPending"
    }

    /**
     * Start the feedback flow when emitting a new statement to the chat.
     * @param statement the current [StatementResponse] appearing in the chat.
     */
    fun handleMessage(statement: StatementResponse, context: Context?) {
        // The current element is reused when its statement has the same timestamp. Storing the
        // result even when it is null drops the element of an earlier statement.
        val element = getFeedbackElement(statement, context)
        feedbackElement = element

        // When feedback is disabled the element is null, and the fallback after this block resets
        // the statement's feedback type to null.
        element?.let { fbElem ->

            Log.v("feedback", "feedback created for statement ${statement.articleId}, with timestamp: ${fbElem.timestamp}, text: ${statement.log()}")

            // Marks the statement's metadata as awaiting feedback and gives it the element's
            // current selection.
            statement.feedbackMeta?.apply {
                feedbackType = fbElem.selectedType
                pendingFeedback = true
            }

            // A null result from injection means the element was not shown, so the flow state is
            // cleared.
            elementHandler.injectElement(fbElem).run {
                if (this == null) {
                    clear()
                }
            }
        } ?: statement.feedbackMeta?.apply { feedbackType = null }
    }

    /**
     * Handle a feedback action consuming the feedback request flow data accordingly.
     * The methods handles the feedback flow and the creates actions as the result.
     * @param statement the current [StatementResponse] associated with the feedback [action].
     * @param action the [FeedbackEvent] action of the feedback flow with the flow data.
     * @see [InstantFeedbackController.Data]
     */
    fun handleFeedbackAction(statement: StatementResponse, action: FeedbackEvent) {
        // Type and AlertPending cast the data with a hard cast, so wrong data throws. BadOption
        // uses a safe cast, and onBadOptionSelected ignores the resulting null.
        when (action.type) {
            Data.Type -> onFeedbackTypeSelected(statement, action.data as String)
            Data.BadOption -> onBadOptionSelected(statement, action.data as? NegativeOptionAction)
            Data.AlertPending -> alertPending(statement, action.data as NegativeOptionAction)
            Data.Submit -> {
                // The reason comes from the map alertPending stored. With nothing pending it is
                // null.
                val reason = pendingUserFeedback?.get("reason") as? String
                Log.d("feedback", "passing third negative feedback with reason $reason, prevEventId = $prevEventId")

                // This is the third post of a negative flow. It carries the pending reason and the
                // typed text and links to earlier posts through prevEventId. It has no handler, so
                // success ends in wrapUpFeedback.
                createFeedbackRequest(statement, "negative", reason, action.data as? String).also {
                    it.prevEventId = prevEventId
                    postRequest(it, OnFeedbackResponse(it))
                }
            }
        }
    }

    /**
     * Starts the feedback register process with the [feedbackType] selected by the chat user.
     */
    private fun onFeedbackTypeSelected(statement: StatementResponse, feedbackType: String) {
        // The selection is shown on the element before posting. If this first post fails,
        // onFeedbackError resets selectedType so the user can choose again.
        feedbackElement?.let {
            it.selectedType = feedbackType

            Log.v("feedback", "onFeedbackTypeSelected: feedback type selected update element with timestamp: ${it.timestamp}")

            // A mismatch is only logged. The request is still built from the passed statement.
            if (it.statementResponse.articleId != statement.articleId) {
                Log.e("feedback", "!!!!!!!! onFeedbackTypeSelected: feedbackElement holds different statement")
            }
            elementHandler.updateElement(it.id) }
            ?: Log.v("feedback", "onFeedbackTypeSelected: feedbackElement is null, can't update element")

        // On success, a positive type wraps up the flow, which clears the state, and then fetches
        // channels to show as quick options. Any other type starts the negative branch.
        createFeedbackRequest(statement, feedbackType).also { request ->
            postRequest(request, OnFeedbackResponse(request) {
                if (request.type == "positive") {
                    wrapUpFeedback()

                    postChanneling( request, "positiveFeedback") {
                        lastOptions =  injectOptions(it, request.statementResponse)
                    }

                }
                else onBadFeedbackSelected(request)
            })
        }
    }

    /**
     * Builds the request for the statement's article. The knowledge base falls back to "MISSING",
     * and the request text is copied from the statement's originating request.
     */
    private fun createFeedbackRequest(statement: StatementResponse, feedbackType: String, reason: String? = null, userText: String? = null)
            : FeedbackRequest {

        Log.i("feedback", "createFeedbackRequest: for statement ${statement.articleId}: ${statement.log()}")

        return FeedbackRequest(statement.articleId, feedbackType, statement).apply {
            kb =  botAccount.knowledgeBase ?: "MISSING"
            requestText = statement.statementRequest?.text
            this.reason = reason
            this.userText = userText
        }
    }

    /**
     * Asks for channels with client state "negativeFeedback", then shows the negative reason
     * question with those channels as extra options.
     */
    internal fun onBadFeedbackSelected(feedbackRequest: FeedbackRequest)  {

        postChanneling(feedbackRequest, "negativeFeedback") {
            prepareBadFeedbackOption(feedbackRequest, it)
        }
    }

    /**
     * Posts a ChannelingRequest for the article. On success, each returned channel becomes a
     * "postback" QuickOption handed to handleChannels.
     */
    internal fun postChanneling(feedbackRequest: FeedbackRequest,
                                clientState: String,
                                handleChannels: (ArrayList<QuickOption>)-> Unit) {

        postRequest(ChannelingRequest(botAccount, feedbackRequest.articleId).apply {
            requestText = feedbackRequest.requestText
            this.clientState = clientState
        }, object: OnDataResponse<ChannelsList> {
            override fun onResponse(response: Response<ChannelsList>) {
                // A non-null error skips straight to onError. The return inside run leaves
                // onResponse, so onError is reached only on error, null data or an empty channel
                // list ("Empty response").
                response.error ?: response.data?.run {
                    if (channels.isNotEmpty()) {
                        handleChannels(ArrayList(channels.map { QuickOption(it, "postback") }))
                        return
                    }
                }

                onError(response.error ?: NRError("Empty response"))
            }

            override fun onError(error: NRError) {
                Log.e("feedback", "failed to request channels on bad feedback")
                // If the channel request fails, negative requests still get the reason question
                // with no channel options, and positive requests get nothing more.
                if (feedbackRequest.type == "negative")
                    prepareBadFeedbackOption(feedbackRequest, arrayListOf())
            }

            override fun getType(): Type = ChannelsList::class.java

        })
    }

    internal fun prepareBadFeedbackOption(feedbackRequest: FeedbackRequest, options: ArrayList<QuickOption>) {

        // The question statement uses the configured negative-feedback question text.
        val badFeedbackQuestion = StatementResponse(feedbackConfiguration.negativeFeedbackQuestion, feedbackRequest)

        // Each configured negative option becomes a StatementOption whose event carries its
        // NegativeOptionAction under Data.BadOption.
        val badOptions = feedbackConfiguration.getNegativeOptions().map { action ->
            StatementOption(action.text, "feedback_state", "other", feedbackRequest.statementResponse, FeedbackEvent(
                Data.BadOption,
                action
            )
            )
        }

        // Reasons go in at index 0, so they come before the channels. For example, 2 reasons and 3
        // channels give reasons at positions 0–1 and channels at 2–4.
        options.addAll(0, badOptions.toList())

        // Options are attached to the question. A separate QuickOptionsElement with the same list
        // is injected only when injecting the question returns non-null.
        badFeedbackQuestion.optionsHandler.withQuickOptions(options)

        elementHandler.injectElement(badFeedbackQuestion)?.let {
            lastOptions = injectOptions(options, feedbackRequest.statementResponse)
        }
    }

    private fun onBadOptionSelected(statement: StatementResponse, optionAction: NegativeOptionAction?) {

        // A missing action, such as data that failed the safe cast, ignores the event.
        optionAction ?: return

        Log.d("feedback", "passing second negative feedback with reason ${optionAction.reason}, prevEventId = $prevEventId")

        // This is the second negative post. It uses the option's reason and links to the first
        // post through prevEventId.
        val feedbackRequest = createFeedbackRequest(statement, "negative", optionAction.reason)
        feedbackRequest.prevEventId = prevEventId

        // The chosen option is echoed as an outgoing local message with status 99. The request is
        // posted only if that injection returns non-null, otherwise the flow is cleared.
        elementHandler.injectElement(LocalChatElement(statement = OutgoingStatement(optionAction.text, StatementScope.NanoBotScope), status = 99))?.let {

            var optHandler: (()->Unit)? = null

            // When the option has an action prompt, a successful post goes to onBadWithAction
            // instead of the default wrapUpFeedback.
            optionAction.takeIf { it.actionPrompt != null }?.apply {
                optHandler = {
                    onBadWithAction(this, statement)
                }
            }
            postRequest(feedbackRequest, OnFeedbackResponse(feedbackRequest, optHandler))
        } ?: clear()
    }

    private fun onBadWithAction(
        optionAction: NegativeOptionAction,
        statement: StatementResponse
    ) {

        // actionPrompt is non-null here because onBadOptionSelected installs this handler only
        // when it is set.
        val question = IncomingChatElement(
            statement = IncomingStatement(optionAction.actionPrompt!!, StatementScope.NanoBotScope))

        // Offers a single option: the action's option text, or empty when that is null. Its
        // AlertPending event carries the action.
        val options = listOf(
            StatementOption(optionAction.actionOption.orEmpty(),
                "feedback_state",
                "other",
                statement,
                FeedbackEvent(Data.AlertPending, optionAction)
            )
        )
        Log.v("feedback", "onBadWithAction: removing options, injecting incoming and injecting options")
        // The trailing block clears removable elements. The option is injected only when injecting
        // the prompt returns non-null.
        elementHandler.injectElement(question) {
                clearRemovables()
        }?.let {
            lastOptions = injectOptions(options, statement)
        }
    }

    private fun alertPending(
        statement: StatementResponse,
        optionAction: NegativeOptionAction
    ) {
        // Echoes the action option as an outgoing message. The block stores the pending statement
        // and reason, which makes isPending true, and clears removable elements.
        elementHandler.injectElement(
            LocalChatElement(
                statement = OutgoingStatement(optionAction.actionOption.orEmpty(), StatementScope.NanoBotScope),
                status = 99
            )
        ) {
            pendingUserFeedback = mapOf(
                "statement" to statement,
                "reason" to optionAction.reason
            )

            clearRemovables()

        }
            ?.let {
                // The configured reply text then asks the user to type their feedback.
                elementHandler.injectElement(
                    IncomingChatElement(
                        statement = IncomingStatement(feedbackConfiguration.instantFeedbackNegativeFeedbackReplyText, StatementScope.NanoBotScope)
                    )
                )
            }
    }

    /**
     * True from alertPending until clear() runs.
     */
    fun isPending() = pendingUserFeedback != null

    /**
     * Resets the user's statement to StatusNone. If feedback is pending, its text is posted as the
     * third negative post. With a null statement the user text is null.
     */
    fun submit(statement: ChatStatement? = null) {

        statement?.run {
            elementHandler.updateStatus(this, StatementModels.StatusNone)
        }

        pendingUserFeedback?.run {
            // The hard cast holds because alertPending always stores a StatementResponse under
            // "statement".
            handleFeedbackAction(this["statement"] as StatementResponse, FeedbackEvent(Data.Submit, statement?.text))
        }
    }

    // Handles the result of a posted feedback request
    private fun onFeedbackResponse(
        feedbackRequest: FeedbackRequest,
        handler: (() -> Unit)?,
        newEventId: String?,
        error: NRError? = null
    ) {
        // Read before prevEventId is overwritten below, so it tells the event's first post apart
        // from follow-ups.
        val isFirstOfEvent = prevEventId == null

        // OnFeedbackResponse.onError passes a null id to signal failure.
        if (newEventId == null) {
            Log.d("feedback", "feedback request failed")
            onFeedbackError(isFirstOfEvent, error)
            return
        }

        // Registers the type, writes it to the statement's metadata and rebuilds the statement's
        // chat element with ChatElementFactory, so its view shows the posted type.
        registerFeedback(feedbackRequest.articleId, feedbackRequest.type)
        feedbackRequest.statementResponse.feedbackMeta?.apply {
            this.feedbackType = feedbackRequest.type
        }

        elementHandler.updateElement(feedbackRequest.statementResponse.sId,
            ChatElementFactory.create(feedbackRequest.statementResponse)
        )
        // Every later post in this flow links to this id.
        prevEventId = newEventId

        Log.d("feedback", "feedback response: feedback passed successfully prevEventId = $newEventId")

        // Only the first successful post stores the feedback element and reports success.
        if (isFirstOfEvent) {
            feedbackElement?.apply {
                elementHandler.storeElement(this) // feedback element is to be stored at this point
            }
            onFeedbackResult(null)
        }
        // handler?.invoke() gives a non-null Unit whenever a handler exists, so wrapUpFeedback
        // runs only when there is no handler.
        handler?.invoke() ?: wrapUpFeedback()
    }

    // Error in feedback request
    private fun onFeedbackError(isFirstOfEvent: Boolean, error: NRError?) {
        // On a first-post failure the state is kept and the selection is reset. The error's code
        // moves into reason and the code becomes "feedback_error". A failure on a later post just
        // ends the flow.
        if (isFirstOfEvent) {
            feedbackElement?.apply {
                selectedType = null // toggle back to allow user select
                elementHandler.updateElement(id)
                error?.apply {
                    reason = errorCode
                    errorCode = "feedback_error"
                }
                // This is inside feedbackElement?.apply, so nothing is reported when there is no
                // element.
                onFeedbackResult(error ?: NRError("feedback_error"))
            }
        } else {
            wrapUpFeedback()
        }
    }

    // Injects the options as a quick options element and returns its timestamp
    internal fun <Opt : QuickOption> injectOptions(options: List<Opt>, statement: StatementResponse) = QuickOptionsElement(options, statement)
        .let {
            // The element is injected whatever the handler returns. Its own timestamp is returned,
            // and callers store it in lastOptions.
            elementHandler.injectElement(it)
            Log.v("feedback", "options injected with timestamp: ${it.timestamp}")
            it.timestamp
        }


    internal fun wrapUpFeedback() {

        // Shows the configured general reply text and clears removable elements in the trailing
        // block.
        elementHandler.injectElement(IncomingStatement(feedbackConfiguration.instantFeedbackGeneralReplyText, StatementScope.NanoBotScope)) {
            clearRemovables()
        }

        // Flow state is cleared whatever the injection returned.
        clear()
    }

    fun clear() {
        // Resets the three flow fields. lastOptions is kept.
        Log.d("feedback", "feedback data was cleared [feedback element was ${feedbackElement?.statementResponse?.articleId}]")
        feedbackElement = null
        pendingUserFeedback = null
        prevEventId = null
    }


    /* Returns the current feedback element if it belongs to the statement, otherwise a new one,
    and null whenever feedback is not enabled. A new element is created with the feedback type
    the statement already holds, or else with the registered one. */
    internal fun getFeedbackElement(statement: StatementResponse, context: Context? = null) =

        if (statement.feedbackEnabled) {

            (feedbackElement?.takeIf { it.statementResponse.timestamp == statement.timestamp } ?: run {
                // The type comes from the statement's metadata, else from getRegisteredFeedback,
                // and is written back to the metadata. For example, with no type in the metadata
                // and "positive" registered, the new element shows positive as selected.
                Log.i("feedback", "new feedback element was created for statement ${statement.articleId}")
                val feedbackType = statement.feedbackMeta?.feedbackType ?: getRegisteredFeedback(statement.articleId)
                statement.feedbackMeta?.feedbackType = feedbackType
                FeedbackElement(statement, "positive", "negative", selectedType = feedbackType)
            })

        } else {
            null
        }

    /**
     * Callback for feedback posts. Success needs no error, non-null data and a true result.
     */
    inner class OnFeedbackResponse (
        private val feedbackRequest: FeedbackRequest,
        private val handler: (() -> Unit)? = null
    ) : OnDataResponse<ApprovalResponse> {

        override fun onResponse(response: Response<ApprovalResponse>) {
            val resp = response.data

            if (response.error == null && resp != null && resp.result) {
                this@InstantFeedbackController.onFeedbackResponse(feedbackRequest, handler, resp.newEventId, response.error)
            } else {
                // The message is "client_error" when data arrived but result was false, and "Empty
                // response" when the data is null.
                onError(response.error ?: NRError(response.data?.run {"client_error"} ?: "Empty response"))
            }
        }

        override fun onError(error: NRError) {
            Log.e("feedback", "\n\n>>>>>>>>>>>>>>>>>>>>>>\n Failed to post feedback request!: [${error.errorCode}]:" +
                    "${error.reason ?: error.description}"+"\n>>>>>>>>>>>>>>>>>>>>\n")
            // Failures go through onFeedbackResponse with a null id, so onFeedbackError decides
            // between retry and wrap-up.
            this@InstantFeedbackController.onFeedbackResponse(feedbackRequest, handler, null, error)
        }

        override fun getType(): Type = ApprovalResponse::class.java

    }

    private fun clearRemovables() {
        // Removes every element whose isRemovable() returns true.
        elementHandler.removeElements { it.isRemovable() }
    }

    /**
     * Builds an option whose Data.Type event carries the feedback value. The text is empty when
     * the option has none.
     */
    companion object {

        /**
         * Creates a feedback option to be used as an action option in an element, when the element holds feedback data specified
         * in the [FeedbackOption] object.
         */
        fun feedbackSelectionEventOption(feedback: FeedbackOption, statement: StatementResponse) =
            StatementOption(feedback.text ?: "", "feedback_state", "other", statement, FeedbackEvent(
                Data.Type, feedback.value)
            )
    }

    /**
     * Clears the feedback flow if a feedback type was selected.
     * @return `true` if the feedback flow was cleared.
     */
    fun stop() : Boolean {
        // Returns false when there is no element or nothing is selected. Otherwise it clears
        // removable elements and the flow state.
        if (feedbackElement?.selectedType == null) {
            return false
        }
        clearRemovables()
        clear()
        return true
    }
}
