package com.welrolix.convesationui.structure.feedback

import android.view.View
import com.welrolix.nanoengine.model.configuration.StyleConfig

/**
 * A view that offers feedback options. Options are given as (type, option) pairs, the type being
 * "positive" or "negative"; setFeedback shows the chosen type. Every member defaults to doing
 * nothing.
 */
interface FeedbackUIAdapter {

    /**
     * The view to place on screen; an adapter that is itself a View is that view.
     */
    val view: View?
        get() = this as? View

    fun setOptions(feedbackOption: List<Pair<String, FeedbackOption>>) {}

    fun setListener(listener: FeedbackListener) {}

    fun setFeedback(feedback: String) {}

    fun setLabel(label: String) {}

    fun setStyleConfig(styleConfig: StyleConfig) {}

    fun clear() {}
}
