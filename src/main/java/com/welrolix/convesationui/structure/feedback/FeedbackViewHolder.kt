package com.welrolix.convesationui.structure.feedback

import com.garrilio.core.UserEvent
import com.welrolix.convesationui.bot.InstantFeedbackController
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.EventListener

/**
 * Shows a feedback element through a feedback view: the options and label come from the
 * controller's feedback configuration, and a pick goes to the feedback listener (by default a
 * "feedback" user action to the controller).
 */
internal class FeedbackViewHolder(private val feedbackUIAdapter: FeedbackUIAdapter?, controller: UIElementController)
    : ChatElementViewHolder(feedbackUIAdapter?.view, controller) {

    private var feedbackListener: FeedbackListenerHolder? = null

    fun setFeedbackListener(listener: FeedbackListenerHolder) {
        feedbackListener = listener
    }

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        val feedbackElement = element as? FeedbackElement ?: return
        val config = controller.feedbackConfiguration

        feedbackUIAdapter?.apply {
            // setOptions clears the view and its listener, so the listener is set after it.
            setOptions(listOf(
                "positive" to FeedbackOption(config.positiveButtonText, feedbackElement.positiveValue),
                "negative" to FeedbackOption(config.negativeButtonText, feedbackElement.negativeValue)))
            setLabel(config.customiseText)
            setListener(feedbackListener ?: FeedbackListenerHolder(feedbackElement, this, controller))

            when (feedbackElement.selectedType) {
                feedbackElement.positiveValue -> setFeedback("positive")
                feedbackElement.negativeValue -> setFeedback("negative")
            }
        }
    }

    /**
     * Marks the pick on the element and passes it to the controller as a "feedback"
     * user action.
     */
    open class FeedbackListenerHolder(
        val feedbackElement: FeedbackElement,
        val feedbackUIAdapter: FeedbackUIAdapter?,
        val controller: EventListener?
    ) : FeedbackListener {

        override fun onFeedback(feedback: FeedbackOption?) {
            feedback ?: return
            feedbackElement.selectedType = feedback.value

            controller?.handleEvent("user_action", UserEvent("feedback",
                InstantFeedbackController.feedbackSelectionEventOption(feedback, feedbackElement.statementResponse),
                feedbackElement.scope))
        }
    }
}
