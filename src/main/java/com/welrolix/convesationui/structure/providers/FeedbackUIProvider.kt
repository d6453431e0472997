/*
 * Builds feedback views: the provider holds a swappable factory whose default create picks an
 * iconic or textual view by display type.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.feedback.FeedbackUIAdapter
import com.welrolix.convesationui.views.FeedbackIconicView
import com.welrolix.convesationui.views.FeedbackTextualView
import com.welrolix.nanoengine.FeedbackConfiguration

class FeedbackUIProvider : UIProvider<FeedbackUIProvider.FeedbackFactory, FeedbackUIAdapter, FeedbackElement>() {

    public override var overrideFactory: FeedbackFactory = FeedbackFactory.Defaults()

    interface FeedbackFactory {

        // Only FeedbackConfiguration.IconicFeedback yields the iconic view; any other value,
        // unknown ones included, falls back to the textual view.
        fun create(context: Context, feedbackDisplayType: Int): FeedbackUIAdapter {
            // display type 0 is the iconic feedback view, anything else is textual
            return when (feedbackDisplayType) {
                FeedbackConfiguration.IconicFeedback -> FeedbackIconicView(context)
                else -> FeedbackTextualView(context)
            }
        }

        // Its body is empty, so it keeps the interface's default create.
        class Defaults : FeedbackFactory {}
    }
}
