package com.welrolix.convesationui.structure.feedback

/**
 * Told which feedback option the user picked.
 */
interface FeedbackListener {
    fun onFeedback(feedback: FeedbackOption?)
}
