/*
 * Base for option rows. On API level R and above, a long press on the row's first child, or on the
 * row itself, is consumed and the pressed state is cleared. applyOptionIcon downloads an icon from
 * a URL through DataManager, falling back to the default drawable function when no image data
 * comes back. The result goes onto whichever TextView in the container's parent still carries the
 * URL as its tag, so callers must set that tag before calling.
 */
package com.welrolix.convesationui.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrolix.convesationui.structure.placeDrawable
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest

abstract class OptionBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A row that is not a ViewGroup, or has no children, falls back to the item view
            // itself.
            clearLongPress((itemView as? ViewGroup)?.getChildAt(0) ?: itemView)
        }
    }


    private fun clearLongPress(itemView: View?) {
        itemView?.let {
            it.setOnLongClickListener {
                it.isPressed = false
                true
            }
        }
    }

    protected fun applyOptionIcon(getDrawableFun: ((Context, Int) -> Drawable?)? = null, channelType : Int, iconUrl: String?, container: TextView) {

        // download is null only when iconUrl is null.
        val download = iconUrl?.let {
            DataManager.instance.downloadImage(HttpRequest(it, it, null, true)) { response ->
                response?.data?.let { data ->
                    val drawable = BitmapDrawable(itemView.resources, data)
                    ((container.parent as? ViewGroup)?.findViewWithTag<View>(iconUrl) as? TextView)?.let { setOptionIcon(drawable, it) }
                } ?: run {
                    // The error is only logged, and the default drawable is still applied when
                    // getDrawableFun is set.
                    response?.error?.let {
                        Log.e("Channeling", "image download error")
                    }

                    getDrawableFun?.let { getDrawableFun ->
                        getDrawableFun.invoke(itemView.context, channelType)?.let { drawable ->
                            ((container.parent as? ViewGroup)?.findViewWithTag<View>(iconUrl) as? TextView)?.let { setOptionIcon(drawable, it) }
                        }
                    }
                }
            }
        }

        // no download was started: apply the default drawable right away
        if (download == null && getDrawableFun != null) {
            getDrawableFun(itemView.context, channelType)?.let {
                setOptionIcon(it, container)
            }
        }
    }
    private fun setOptionIcon(drawable: Drawable, container: TextView) {
        // The icon is placed at width and height 30.px.
        container.placeDrawable(drawable, 0, arrayOf(0, 0, 30.px, 30.px))
        // Relayout so the row resizes to fit the new compound drawable.
        itemView.requestLayout()
    }

}
