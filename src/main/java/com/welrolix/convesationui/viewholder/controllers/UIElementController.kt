/*
 * Defines what a chat UI element controller provides: it handles events, supplies strings, and
 * exposes a UI provider plus styling and formatting settings. Feature flags and the read-more
 * threshold come from the shared UiConfigurations.FeaturesDefaults store. Feedback, date
 * formatting, text and timestamp styles have default getters that implementors may override. Empty
 * is an open, minimal implementation that passes strings through unchanged.
 */
package com.welrolix.convesationui.viewholder.controllers

import android.content.Context
import com.welrolix.convesationui.structure.CustomStringProvider
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.providers.ChatElementsUIProvider
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.model.configuration.DatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.SimpleDatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.nanoengine.model.configuration.readmoreThresholdRange
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener

interface UIElementController: EventListener, CustomStringProvider {

    /**
     * The result comes only from the shared FeaturesDefaults lookup for the given feature.
     */
    fun isEnabled(feature: String, default: Boolean): Boolean = UiConfigurations.FeaturesDefaults.isEnabled(feature)

    // falls back to the lowest value of the allowed threshold range when no default is configured
    fun getReadmoreThreshold(sourceLength: Int): Int =
        UiConfigurations.FeaturesDefaults.getDefault("ReadmoreThreshold") as Int? ?: readmoreThresholdRange.first

    val elementUIProvider: ChatElementsUIProvider

    /**
     * This getter and the three below build a new instance on every read, so changes made to a
     * returned object are not kept.
     */
    val feedbackConfiguration:FeedbackConfiguration
        get() = FeedbackConfiguration()

    val datestampFormatFactory: DatestampFormatFactory
        get() = SimpleDatestampFormatFactory()

    val textStyleConfig: StyleConfig
        get() = StyleConfig.empty()

    val timestampStyle: TimestampStyle
        get() = TimestampStyle.empty()

    override fun handleEvent(name: String, event: Event) {
        super.handleEvent(name, event)
    }

    /**
     * Builds its element provider from the given context and returns strings without translation.
     */
    open class Empty(context: Context): UIElementController {

        override val elementUIProvider: ChatElementsUIProvider = ChatElementsUIProvider(context)

        override fun provide(input: String): String = input
        /**
         * Returns the id itself, so formatArgs are never substituted.
         */
        override fun provide(id: String, vararg formatArgs: String): String = id
    }
}
