/*
 * Binds one carousel entry into its item view: title, subtitle, an options row, an image click
 * handler and an image loaded asynchronously. bindData drives the flow. It stores the option cap
 * on the options container's tag and inserts a placeholder option when a cap is set but the entry
 * has none. It then hands the options to CarouselItemOptionsAdapter, wires the image link and
 * starts the image request. overrideOptionsLayoutResource must run before bindData to affect the
 * inflated options. currentImageUrl is shared between loadImage and its callbacks, so responses
 * for an earlier binding of this recycled holder are dropped.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.CarouselItemViewBinding
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.notNull

class CarouselItemHolder(view: View) : RecyclerView.ViewHolder(view), CarouselItemsAdapter {

    private val optionsAdapter: CarouselItemOptionsAdapter = CarouselItemOptionsAdapter()
    var optionLayoutRes = R.layout.c_item_inner_option_view
    /**
     * URL of the most recent bind; null when the entry has no image, which makes any still-pending
     * response fail the match in the callbacks.
     */
    private var currentImageUrl: String? = null

    internal fun bindData(carouselDataItem : MultiAnswerItem, itemProperties: CarouselItemsViewAdapter.ItemProperties, maxOptions : Int) {

        with(CarouselItemViewBinding.bind(itemView)) {

            cItemTitle.text = carouselDataItem.title
            cItemDescription.text = carouselDataItem.subtitle

            cItemOptionsContainer.tag = maxOptions

            // placeholder option, hidden later by the options adapter
            if (maxOptions > 0 && (carouselDataItem.persistentOptions?.size ?: 0) == 0) {
                // The placeholder replaces the entry's list in the model itself, so it remains on
                // later binds; its type must equal CarouselItemOptionsAdapter.Dummy to be hidden.
                carouselDataItem.persistentOptions =
                    arrayListOf(QuickOption("DUMMY", "DUMMY", "DUMMY"))
            }

            optionsAdapter.setOptions(cItemOptionsContainer,
                                      carouselDataItem.persistentOptions,
                                      optionLayoutRes,
                                      itemProperties)

            // Without a listener no click handling is wired for the image.
            itemProperties.itemListener?.let { fetchImageLink(carouselDataItem.imageTargetLink, it) }

            loadImage(carouselDataItem.imageUrl)
        }
    }

    private fun fetchImageLink(url: String?, itemListener: ItemListener){

        // An empty string is treated like null, so no click handler is installed for it.
        val link = if (url?.isNotEmpty() == true) url else null

        (itemView as? CarouselItemViewContainer)?.also {

            link?.also { link ->

                it.enableImageClick{
                    itemListener.onImageClicked(link)
                }
            }
        }
    }

    private fun loadImage(imageUrl: String?) {

        // Set before the request starts so both callbacks compare against the latest bound URL.
        currentImageUrl = imageUrl

        imageUrl?.also { imageUrl ->

            DataManager.instance
                    .fetchData(

                            HttpRequest(imageUrl, imageUrl, null, true),

                            object : OnDataResponse.Defaults<Bitmap>() {

                                override fun onResponse(response: Response<Bitmap>) {

                                    // The request uses the URL as its id, so only the response
                                    // whose id equals the URL currently bound to this holder is applied.
                                    if (response.request.requestId == currentImageUrl) {
                                        (itemView as? CarouselItemViewContainer)?.setImage(response.data)
                                    }
                                }

                                override fun onError(error: NRError) {

                                    // Errors are matched by their data value against the bound
                                    // URL; only a match resets the view to its default image.
                                    if (error.data == currentImageUrl) {
                                        (itemView as? CarouselItemViewContainer)?.setDefaultImage()
                                    }
                                }
                    })
        }
    }

    /**
     * Only horizontal margins are applied; top and bottom are always zero.
     */
    fun setItemMargins(startMargin: Int, endMargin: Int){
        (itemView as? CarouselItemViewContainer)?.setMargins(startMargin, 0, endMargin, 0)
    }

    override fun clear() {
        (itemView as? CarouselItemViewContainer)?.clear()
    }

    /**
     * A null argument keeps the current layout resource.
     */
    override fun overrideOptionsLayoutResource(optionLayoutRes: Int?) {
        optionLayoutRes?.let { this.optionLayoutRes = it }
    }
}
