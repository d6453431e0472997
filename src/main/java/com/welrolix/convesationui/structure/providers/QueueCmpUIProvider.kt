/*
 * Creates and styles the queue status view. create asks overrideFactory for a QueueCmpAdapter and
 * passes it through configure. The base configuration set in init gives it a background colour,
 * 12-size light text, padding and placement on top. The context given to the constructor is used
 * only by that init block to resolve colours.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.ColorDrawable

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.QueueCmpAdapter
import com.welrolix.convesationui.views.QueueUIConfig
import com.welrolix.convesationui.views.QueueViewImp
import com.welrolix.nanoengine.model.configuration.StyleConfig

class QueueCmpUIProvider(context: Context) : UIProvider<QueueCmpUIProvider.QueueFactory, QueueCmpAdapter, Unit>() {

    interface QueueFactory {
        /**
         * This default builds a new Default, which returns a QueueViewImp, so an implementer that
         * does not override create gets the same view.
         */
        fun create(context: Context): QueueCmpAdapter {
            return Default().create(context)
        }

        open class Default : QueueFactory {
            override fun create(context: Context) : QueueCmpAdapter {
                return QueueViewImp(context)
            }
        }
    }

    val queueUIConfig = QueueUIConfig()

    init {
        baseConfig = { config ->
            config.apply {
                setBackground(ColorDrawable(ContextCompat.getColor(context, R.color.system_message_back)))
                setTextStyle(StyleConfig(12, ContextCompat.getColor(context, R.color.colorTextLight)))
                setPadding(12,5,12,5)
                locateOnTop()
            }
        }
    }

    /** Factory used to create the queue component view */
    override var overrideFactory: QueueFactory = QueueFactory.Default()

    /** @suppress */
    fun create(context: Context) : QueueCmpAdapter =
            configure(overrideFactory.create(context))

}
