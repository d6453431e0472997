/*
 * Builds the carousel items area. A factory creates the view adapter, the inherited configure step
 * styles it, and the result is wrapped in a CarouselItemsHolder that is filled with the carousel
 * data when there is any. The init block sets baseConfig with default text styles, alignments,
 * backgrounds, option padding and card style, each resolved from the adapter's uiContext.
 * Replacing overrideFactory changes the view type while the configuration path stays the same.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.CarouselElementModel
import com.welrolix.convesationui.views.carousel.CarouselItemsAdapter
import com.welrolix.convesationui.views.carousel.CarouselItemsHolder
import com.welrolix.convesationui.views.carousel.CarouselItemsUIAdapter
import com.welrolix.convesationui.views.carousel.CarouselItemsView
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.ViewHolder
import com.welrolix.sdkcore.utils.toPx

class CarouselItemsUIProvider
    : UIProvider<CarouselItemsUIProvider.CarouselFactory, CarouselItemsUIAdapter, CarouselElementModel>() {

    init {
        // Each color and drawable lookup reads uiContext with !!, so the adapter must already have
        // a context when this config runs, or a NullPointerException is thrown.
        baseConfig = { viewAdapter ->
            viewAdapter.apply {
                setInfoTitleTextStyle(StyleConfig(16, ContextCompat.getColor(viewAdapter.uiContext!!, R.color.carousel_items_info_foreground), Typeface.DEFAULT_BOLD))
                setInfoTextStyle(StyleConfig(14, ContextCompat.getColor(viewAdapter.uiContext!!, R.color.carousel_items_info_foreground), Typeface.DEFAULT))
                setInfoTextAlignment(3)
                setInfoTextBackground(ColorDrawable(ContextCompat.getColor(viewAdapter.uiContext!!, R.color.carousel_items_back)))

                setOptionsHorizontalAlignment(Gravity.START)
                setOptionsVerticalAlignment(Gravity.TOP)
                setOptionsPadding(6,6,6,6)
                setOptionsBackground(ContextCompat.getDrawable(viewAdapter.uiContext!!, R.drawable.c_item_option_back))
                setOptionsTextStyle(StyleConfig(15, ContextCompat.getColor(viewAdapter.uiContext!!, R.color.carousel_items_inner_options_foreground)))

                setItemBackground(ColorDrawable(ContextCompat.getColor(viewAdapter.uiContext!!, R.color.carousel_items_back)))
                // Both values go through toPx and are passed as floats, unlike the option padding
                // above, which is passed as raw numbers.
                setCardStyle(10.toPx().toFloat(), 5.toPx().toFloat())

                setInfoTitleMinLines(1)
                setInfoSubTitleMinLines(2)
            }
        }
    }

    override var overrideFactory: CarouselFactory = object : CarouselFactory {
        override fun createItemsAdapter(context: Context): CarouselItemsAdapter {
            return CarouselItemsView(context)
        }
    }

    fun internal_getCarouselItemsArea(context: Context, carouselChatData: CarouselChatElement?) : ViewHolder {
        // The result of configure is cast back to CarouselItemsAdapter, so configure must return
        // an adapter of that type. Otherwise the cast throws.
        return getCarouselItemsHolder(carouselChatData, configure.invoke(overrideFactory.createItemsAdapter(context)) as CarouselItemsAdapter)
    }

    private fun getCarouselItemsHolder(carouselChatData: CarouselChatElement?, carouselItemsAdapter: CarouselItemsAdapter): ViewHolder {
        return CarouselItemsHolder(carouselItemsAdapter).apply {
            // With null data the holder is returned without any update call.
            carouselChatData?.let {
                update(it)
            }
        }
    }

    interface CarouselFactory {
        fun createItemsAdapter(context: Context) : CarouselItemsAdapter
    }
}
