/*
 * Holds feedback settings; pendingFeedback is transient, so such serializers skip it.
 */
package com.welrolix.nanoengine.model.conversation.statement

class FeedbackMeta(var isEnabled: Boolean, var feedbackType: String?) {

    @Transient
    var pendingFeedback = false
}
