/*
 * Holds the text, icon and timestamp of one carousel chat element and passes each value to an
 * optional CarouselInfoContainer as soon as it is assigned. update fills these properties from a
 * CarouselChatElement. Assigning an element controller applies its default styles and decides
 * whether timestamps show. With no container attached, the values are only stored.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.drawable.Drawable
import android.text.Spanned
import android.view.View
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.utils.TextTagHandler
import com.welrolix.sdkcore.utils.toSpanned

open class CarouselInfoHolder(infoView: CarouselInfoContainer? = null) : ElementControlledViewHolder {

    protected var icon: Drawable? = null
        set(value) {
            field = value
            infoView?.setIcon(value)
        }

    protected var timeStamp: Long? = null
        set(value) {
            field = value
            value?.let {
                val time = it.toLong()
                // The time is shown only when the controller reports TimestampDisplay as enabled,
                // with the UiConfigurations default as fallback. A null controller makes the
                // comparison false, so the timestamp is turned off instead. A null value leaves
                // the view untouched.
                if (elementController?.isEnabled(
                        "TimestampDisplay",
                        UiConfigurations.FeaturesDefaults.isEnabled("TimestampDisplay")
                    ) == true
                ) infoView?.setTime(time) else infoView?.enableTimestamp(false)
            }

        }

    protected var text: Spanned = "".toSpanned()
        set(value) {
            field = value
            infoView?.setText(value)
        }

    var infoView: CarouselInfoContainer? = infoView

    override val view: View?
        get() = infoView?.view

    override var elementController: UIElementController? = null
        get() = field
        set(value) {
            field = value
            // Styles are applied only for a non-null controller, and empty styles are used where
            // the controller has none.
            value?.let {
                infoView?.setDefaultStyle(
                    elementController?.textStyleConfig ?: StyleConfig.empty(),
                    elementController?.timestampStyle ?: TimestampStyle.empty()
                )
            }
        }

    override fun update(data: Any?): CarouselInfoHolder {
        // Data of any other type is ignored. A null result from the HTML conversion becomes empty
        // text, and the holder is returned so calls can be chained.
        when (data) {
            is CarouselChatElement -> {
                this.timeStamp = data.timestamp
                this.text = TextTagHandler.getSpannedHtml(data.content) ?: "".toSpanned()
            }
        }
        return this
    }
}
