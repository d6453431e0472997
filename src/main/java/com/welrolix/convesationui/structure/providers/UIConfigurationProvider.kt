/*
 * Defines the configuration contract for the chat UI: it merges the engine's general, feedback and
 * chat settings and adds a read-more threshold, text and timestamp styles and a datestamp
 * formatter. The defaults return empty styles, so implementers only override what they change.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import com.welrolix.convesationui.structure.FriendlyDatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.nanoengine.model.configuration.DatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.FeedbackConfigurationProvider
import com.welrolix.nanoengine.model.configuration.SimpleDatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

interface UIConfigurationProvider : ConfigurationProvider, FeedbackConfigurationProvider, ChatConfiguration {

    val readmoreThreshold: Int

    fun textStyle(): StyleConfig? = StyleConfig.empty()

    fun timeStampStyle(): TimestampStyle? = TimestampStyle.empty()

    /**
     * With a context this returns a FriendlyDatestampFormatFactory built on it; when the context
     * is null (the default) the safe call skips it and the elvis falls back to
     * SimpleDatestampFormatFactory.
     */
    fun datestampFormatFactory(context: Context? = null): DatestampFormatFactory {
        return context?.run {
            FriendlyDatestampFormatFactory(context)
        } ?: SimpleDatestampFormatFactory()
    }
}
