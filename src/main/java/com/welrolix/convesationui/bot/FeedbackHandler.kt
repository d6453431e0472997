/*
 * Decides after each statement response whether feedback is offered at once or requested later by
 * a timer. onResponse always runs canCreateInstantFeedback first, which writes a FeedbackMeta onto
 * the response and reads back feedbackEnabled. Only when that is false and timed feedback is
 * allowed does createFeedbackJob start a delayed coroutine on MainScope. After the delay,
 * requestFeedbackResponse is called with feedbackResponse, which marks non-empty data as
 * "feedbackResponse" and forwards it to the weakly held listener.
 */
package com.welrolix.convesationui.bot

import android.util.Log

import com.garrilio.core.MessageEvent
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.nanoengine.model.configuration.FeedbackFtr
import com.welrolix.nanoengine.model.conversation.FeedbackRequest
import com.welrolix.nanoengine.model.conversation.statement.ArticleMeta
import com.welrolix.nanoengine.model.conversation.statement.FeedbackMeta
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.PostbackRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.log
import com.welrolix.sdkcore.utils.softRef
import com.welrolix.sdkcore.utils.weakRef
import com.welrolix.sdkcore.utils.network.Response

import java.lang.ref.WeakReference

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FeedbackHandler {

    private var wListener : WeakReference<EventListener>? = null
    var listener: EventListener?
        get()     { return wListener?.get() }
        set(value) { wListener = value?.weakRef() }

    var feedbackConfig : FeedbackFtr? = null
    /**
     * The caller must set this so it sends the feedback request. The default only logs, so a timed
     * job would otherwise produce nothing.
     */
    var requestFeedbackResponse:  (onResponse: OnStatementResponse) -> Unit = {
        Log.i("FeedbackHandler","Dummy method for feedback response creation")
    }

    init {
        this.softRef()
    }

    private val coScope = MainScope()

    fun onResponse(statementResponse: StatementResponse){

        if (!canCreateInstantFeedback(statementResponse) && canCreateTimedFeedback(statementResponse)){
            createFeedbackJob()
        }
    }

    private fun canCreateTimedFeedback(statementResponse: StatementResponse): Boolean {

        // Timed feedback is skipped when the request was a postback of kind "feedback".
        // feedbackConfig's flag overrides the "TimedFeedback" default.
        return statementResponse.statementRequest.let { validStatement ->

            validStatement !is PostbackRequest || validStatement.kind != "feedback"

        } && (feedbackConfig?.isTimedFeedbackEnabled() ?: UiConfigurations.FeaturesDefaults.isEnabled("TimedFeedback"))
    }

    private fun canCreateInstantFeedback(statementResponse: StatementResponse): Boolean {

        val feedbackMeta = postedFeedbacks[statementResponse.articleId]

            Log.v("feedback", "canCreateInstantFeedback: " +
                (feedbackMeta?.let { "feedback already posted for ${statementResponse.articleId} of type $it" }
                    ?: "feedback was not posted for ${statementResponse.articleId}"))

        // This mutates the caller's response: the candidate flag plus any feedback type already
        // registered for this article.
        statementResponse.feedbackMeta = FeedbackMeta(isFeedbackCandidate(statementResponse), feedbackMeta)

        Log.v("feedback", "canCreateInstantFeedback: feedback enabled is ${statementResponse.feedbackEnabled}")

        return statementResponse.feedbackEnabled
    }

    private fun isFeedbackCandidate(statementResponse: StatementResponse): Boolean {

        val enabled = feedbackConfig?.isInstantFeedbackEnabled() ?: UiConfigurations.FeaturesDefaults.isEnabled(
            "InstantFeedback")

        // visibility flag 2 marks articles that accept feedback
        fun isValidArticleType(statement: StatementResponse): Boolean =
            statement.articleId != 0L &&  statement.articleMeta?.hasVisibility(2)
                ?: ArticleMeta.ArticleVisibility.hasVisibility(255, 2)

        // A candidate needs instant feedback enabled, a request that is not a FeedbackRequest, and
        // a non-zero article id with visibility 2. Without articleMeta, the check falls back to
        // ArticleVisibility.hasVisibility(255, 2).
        return enabled && (statementResponse.statementRequest !is FeedbackRequest)
                    && isValidArticleType(statementResponse)
    }

    /**
     * Maps article id to the posted feedback type. It is filled by registerFeedback and cleared by
     * destruct.
     */
    private val postedFeedbacks = HashMap<Long, String>()

    private fun cancelFeedbackJob(){
        // cancelChildren stops pending jobs but keeps the scope usable, unlike cancel in destruct.
        coScope.coroutineContext.cancelChildren()
    }

    private fun createFeedbackJob(){

        // Cancelling first keeps at most one timed job pending.
        cancelFeedbackJob()

        // The timeout is in seconds, so 30 becomes 30000 ms. The "TimedFeedbackTimeout" default
        // must exist and be a Number, or this throws.
        val timeOut = (feedbackConfig?.timeout?.toLong() ?: (UiConfigurations.FeaturesDefaults.getDefault<Any>(
                "TimedFeedbackTimeout")!! as Number).toLong()).times(1000L)

        coScope.launch {
            delay(timeOut)

            Log.w("AsyncSession", "## history response timedout!")
            requestFeedbackResponse(feedbackResponse)
        }
    }

    fun destruct() {

        // A cancelled scope starts no new coroutines, so later onResponse calls schedule nothing.
        coScope.cancel("Destructed")
        postedFeedbacks.clear()
        wListener?.clear()

        requestFeedbackResponse =  {}
    }

    fun cancel() {
        cancelFeedbackJob()
    }

    internal val feedbackResponse = object : OnStatementResponse {
        override fun onResponse(response: Response<StatementResponse>) {

            response.data?.run {

                // Null or empty data both fall through to onError, which only logs.
                if (isEmpty()) null else this

            }?.let { feedbackResponse: StatementResponse ->

                feedbackResponse.responseType = "feedbackResponse"

                listener?.handleEvent("message",MessageEvent(feedbackResponse as ChatStatement))
                    ?: Log.w("FeedbackHandler", ">> listener was not provided. Timed Feedback response can't be displayed!!")


            } ?: onError(NRError.emptyError())
        }

        override fun onError(error: NRError) {
            Log.e("FeedbackHandler", "Failed to create timed feedback response: \nerrorCode = ${error.errorCode}, \nreason = ${error.reason},\ndescription = ${error.description}")
        }
    }

    fun registerFeedback(articleId: Long, feedbackType: String) {

        Log.d("feedback", "registerFeedback: registering feedback for $articleId of type $feedbackType")

        // A repeated article id overwrites the earlier type.
        postedFeedbacks[articleId] = feedbackType
    }

    fun getRegisteredFeedback(articleId : Long) : String? = postedFeedbacks[articleId]
}


fun StatementResponse.log(max: Int = 30) : String = text.log(max)
