/*
 * Renders upload elements as spanned text made of three lines: a placeholder for the file-type
 * icon, the file name, and the size in MB. An ImageSpan replaces the placeholder, and when a file
 * path exists the whole text gets a UrlActionSpan. Anything that is not an UploadChatElement with
 * upload info goes to the superclass rendering.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.sdkcore.utils.UrlActionSpan

class UploadElementViewHolder(adapter: BubbleContentAdapter) : BubbleContentHolder(adapter) {

    private val adapter = contentView

    override fun prepareTextContent(data: ContentChatElement): Spanned {
        return (data as? UploadChatElement)?.let { chatElement ->
            chatElement.uploadInfo?.let { uploadInfo ->

                var iconId : String? = null

                // Without viewContext there is no drawable or placeholder, so the text starts with
                // an empty line.
                var drawable = viewContext?.let { parseFileImage(it, uploadInfo.type) }
                drawable?.also {
                    // Sets bounds so that ImageSpan has a size to draw.
                    it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                    iconId = "<icon>"
                }
                // Converts bytes to MB using 1048576; for example, 1572864 becomes "1.50".
                // Formatting uses the default locale.
                val size : String = String.format("%.2f",uploadInfo.size.toFloat() / 1048576)

                val spannable = SpannableString("${iconId ?: ""}\n${uploadInfo.name}\n(${size}MB)")
                var imageSpan: ImageSpan? = drawable?.let { ImageSpan(it, ImageSpan.ALIGN_BASELINE) }

                imageSpan?.also {
                    // The placeholder sits at index 0 when present, and the span covers exactly
                    // its length.
                    spannable.indexOf(iconId!!).takeIf { it > -1 }?.also { imageStart ->
                        spannable.setSpan(imageSpan, imageStart, imageStart + iconId!!.length, 0 )
                    }
                }

                uploadInfo.filePath?.also {
                    spannable.setSpan(UrlActionSpan(it), 0, spannable.length, 0)
                }

                spannable
            }
        } ?: super.prepareTextContent(data)

    }

    /**
     * Maps the type string to an icon, using the default icon for any other value. The !! throws
     * if the drawable cannot be loaded.
     */
    private fun parseFileImage(context: Context, fileType: String): Drawable {
        val resource : Int = when(fileType) {
            "PICTURE" -> R.drawable.picture_ico
            "EXCEL" -> R.drawable.excel_ico
            "ARCHIVE" -> R.drawable.archive_ico
            else -> R.drawable.default_ico
        }

        return ContextCompat.getDrawable(context, resource)!!
    }
}
