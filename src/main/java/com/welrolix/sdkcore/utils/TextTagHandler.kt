/*
 * Turns HTML-like text into a Spanned for display. getSpannedHtml renames p, li, span and a tags
 * (and their style and href attributes) to custom names before calling Html.fromHtml. The parser
 * then passes those tags to handleTag instead of treating them itself. handleTag adds line breaks,
 * list numbers or bullets, link spans and inline styles. For links and styled spans, an opening
 * tag leaves a zero-width SPAN_MARK_MARK marker that the matching closing tag finds with
 * getLastSpan to learn where its range starts. ImageGetter supplies image drawables that switch
 * from a placeholder to the loaded bitmap and announce the load through NotificationBus.
 */
package com.welrolix.sdkcore.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.data.SizingBitmapDecoder
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import org.xml.sax.XMLReader

/**
 * Carries the same text as the literal that ImageGetter posts after a fetched image is applied;
 * the extras carry the image source under "source".
 */
const val ImageLoadedAction = "welrolix.action.ImageLoaded"

class TextTagHandler : Html.TagHandler {
    /**
     * This list state belongs to one instance. getSpannedHtml creates a new handler for each
     * conversion, so the state does not carry over between texts.
     */
    private var inList = false
    private var inOrderedList = false
    /**
     * Holds the number the next ordered-list item will print; it is reset to 1 when an ordered
     * list closes.
     */
    private var counter: Int = 1

    companion object {
        /**
         * Tag and attribute names written by getSpannedHtml in place of li, p, span, a, href and
         * style.
         */
        const val HTML_TAG_LIST_ITEM = "nli"
        const val HTML_TAG_PARAGRAPH = "nnp"
        const val HTML_TAG_SPAN = "nspan"
        const val HTML_TAG_LINK = "nna"
        const val NHREF_DATA = "nhref"

        const val HTML_TAG_ITALIC = "em"
        const val HTML_TAG_UNDERLINE = "u"
        const val HTML_TAG_STRONG = "strong"

        const val HTML_TAG_ORDERED_LIST = "ol"
        const val HTML_TAG_UNORDERED_LIST = "ul"

        const val HTML_TAG_SPAN_FONT_SIZE = "font-size"
        const val HTML_TAG_SPAN_FONT_COLOR = "color"
        const val HTML_TAG_SPAN_BACKGROUND_COLOR = "background-color"

        const val NSTYLE_DATA = "nstyle"
        const val HTML_TAG_HEADER = "h"

        const val FONT_FORMAT_PT = "pt"
        const val FONT_FORMAT_PX = "px"


        /**
         * Reads an attribute of the element the parser is opening through reflection on private
         * parser fields. The attribute data is a flat string array in which the code compares slot
         * 1 of each five-slot group with the wanted name and returns slot 4. For i = 1 it compares
         * data[6] and returns data[9]. Any failure, such as a parser class without these fields,
         * is logged and gives null.
         */
        private fun getAttribute(attributeType: String, xmlReader: XMLReader): String? {
            try {
                val elField = xmlReader.javaClass.getDeclaredField("theNewElement")
                elField.isAccessible = true
                val el = elField[xmlReader]
                val attsField = el.javaClass.getDeclaredField("theAtts")
                attsField.isAccessible = true
                val atts = attsField[el]
                val dataField = atts.javaClass.getDeclaredField("data")
                dataField.isAccessible = true
                val data = dataField[atts] as Array<String>
                val lengthField = atts.javaClass.getDeclaredField("length")
                lengthField.isAccessible = true
                val len = lengthField[atts] as Int

                //Looking for attribute value
                for (i in 0 until len) {
                    //If attribute is what we want, return the value
                    val i1 = i * 5
                    if (attributeType == data[i1 + 1]) {
                        return data[i1 + 4]
                    }
                }
            } catch (e: Exception) {
                Log.d("attrError", e.message.toString())
            }
            return null // Cannot find attribute
        }

        /**
         * Walks the spans of the given type from the end of the array returned by getSpans. It
         * returns the first span whose flags are exactly SPAN_MARK_MARK, meaning a marker that no
         * closing tag has consumed yet, or null if there is none.
         */
        private fun <T> getLastSpan(text: Editable, type: Class<T>): T? {
            var ret: T? = null

            val spans = text.getSpans(0, text.length, type)
            if (spans.isEmpty()) return ret

            for (span in spans.reversed()) {
                val flags = text.getSpanFlags(span)
                if (flags == Spannable.SPAN_MARK_MARK) {
                    ret = span
                    break
                }
            }

            return ret
        }

        fun getSpannedHtmlWithImages(text: CharSequence,
                                     context: Context?, imagePlaceHolder: Drawable? = null) = getSpannedHtml(text, ImageGetter(context, imagePlaceHolder))

        /**
         * Returns null if the rewriting or the parsing throws.
         */
        fun getSpannedHtml(text: CharSequence, imageGetter: ImageGetter? = null): Spanned? {

            try
            {
                // Matches a bare "<span>" or "<span style=" up to the opening quote. The
                // replacement turns `<span style="color:red">` into `<nspan nstyle="color:red">`.
                val spanRegex = "<span\\s*>|<span\\s+style\\s*=\\s*['\"]".toRegex()

                // "li>" matches both "<li>" and "</li>", giving "<nli>" and "</nli>".
                var oTag = "li>".toRegex()
                var oTagTo = "nli>"

                //Replace html tags
                var nowHtmlText = text
                // Escaped brackets are decoded first, so escaped markup is also rewritten and
                // parsed as tags.
                nowHtmlText = "&lt;".toRegex().replace(nowHtmlText, "<")
                nowHtmlText = "&gt;".toRegex().replace(nowHtmlText, ">")
                // Only a bare "<p>" is renamed; a p tag with attributes stays a normal paragraph.
                nowHtmlText = "<p>".toRegex().replace(nowHtmlText, "<nnp>")
                nowHtmlText = "</p>".toRegex().replace(nowHtmlText, "</nnp>")

                nowHtmlText = oTag.replace(nowHtmlText, oTagTo)

                nowHtmlText = spanRegex.replace(nowHtmlText) {
                    it.value.replace(" style", " nstyle").replace("<span", "<nspan")
                }

                nowHtmlText = "</span>".toRegex().replace(nowHtmlText, "</nspan>")
                // Strips a target="_blank" attribute that directly follows "<a ", keeping the
                // first three characters "<a ". This leaves href first, so the next rewrite
                // matches: `<a target="_blank" href=` becomes `<a href=`.
                nowHtmlText = "<a\\s+(target\\s*=\\s*(_blank|\"_blank\"|'_blank')\\s+)".toRegex().replace(nowHtmlText) { match ->
                    match.value.substring(0..2)
                }

                // Only anchors whose first attribute is href become nna tags, for example `<a
                // href="x">` becomes `<nna nhref="x">`.
                nowHtmlText = "<a\\s+href\\s*=\\s*".toRegex().replace(nowHtmlText) { match ->
                    match.value.replace("<a ", "<nna ").replace(" href", " nhref")
                }
                nowHtmlText = "</a>".toRegex().replace(nowHtmlText, "</nna>")

              // From API 24 the compact mode with CSS colour support is used; older versions use
              // the legacy overload. Both get a fresh handler.
              return  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              Html.fromHtml(nowHtmlText.toString(), Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_OPTION_USE_CSS_COLORS, imageGetter, TextTagHandler())
                } else {
                 Html.fromHtml(nowHtmlText.toString(), imageGetter, TextTagHandler())
                }

            } catch (e: Exception)
            {
                e.printStackTrace()
                return null
            }

        }
    }


    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {

        // True once some non-whitespace text has been produced. List and paragraph breaks are
        // added only then, so the result does not start with a blank line.
        val isHtmlWithLines = output.isNotBlank()

        when (tag) {
            HTML_TAG_STRONG -> output.setSpan(StyleSpan(Typeface.BOLD), output.getSpanStart(tag), output.getSpanEnd(tag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            HTML_TAG_UNDERLINE -> output.setSpan(UnderlineSpan(), output.getSpanStart(tag), output.getSpanEnd(tag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            HTML_TAG_ITALIC -> output.setSpan(StyleSpan(Typeface.ITALIC), output.getSpanStart(tag), output.getSpanEnd(tag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            HTML_TAG_ORDERED_LIST -> {
                inOrderedList = opening
                if (isHtmlWithLines) {
                    output.append("\n")
                }
                if (!opening) {
                    // Restarting at 1 lets the next ordered list begin its numbering again.
                    counter = 1
                }
            }

            HTML_TAG_UNORDERED_LIST -> {
                inList = opening
                // Unordered lists get an extra break only below API 24.
                if (isHtmlWithLines && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    output.append('\n')
                }
            }

            HTML_TAG_LIST_ITEM -> {
                if (opening) {
                    if (isHtmlWithLines) {
                        output.append("\n")
                    }
                    // Items are indented by two tabs. The third item of an ordered list therefore
                    // reads "\t\t3. ", and an unordered item reads "\t\t• ".
                    output.append("\t\t")
                    if (inOrderedList) {
                        output.append((counter++).toString()).append(". ")
                    } else {
                        output.append(Character.toChars(0x2022).concatToString()).append(" ")
                    }
                }
            }

            HTML_TAG_LINK -> {
                // use the span to store the position at opening tag
                if (opening) {
                    val href = getAttribute(NHREF_DATA, xmlReader)
                    // A zero-width marker at the current end records where the link text starts
                    // and carries its href until the closing tag.
                    output.setSpan(NHref(href), output.length, output.length, Spannable.SPAN_MARK_MARK)
                } else {
                    // If we get a closing tag set NHref
                    getLastSpan(output, NHref::class.java)?.let {href ->
                        val from = output.getSpanStart(href)
                        val to = output.length
                        //check the embading link.
                        href.data?.replace(" ", "")?.replace("/embed/", "/watch?v=")?.let {

                            output.setSpan(UrlActionSpan(it), from, to, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                        output.removeSpan(href)
                    }

                }

                // Runs for both opening and closing link tags. It reads the nstyle attribute, so
                // an anchor without one pushes a marker with an empty style that applies nothing.
                parseStyle(opening, xmlReader, output)

            }

            HTML_TAG_PARAGRAPH -> {
                if (opening && isHtmlWithLines) {
                    output.append('\n')
                }
            }

            HTML_TAG_SPAN -> {
                parseStyle(opening, xmlReader, output)
            }

            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                val paintFlags = if (tag == "h1") {
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                } else {
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                }
                val proportion = getProportionForTag(tag)
                output.setSpan(RelativeSizeSpan(proportion), output.getSpanStart(tag), output.getSpanEnd(tag), paintFlags)
                output.setSpan(StyleSpan(Typeface.BOLD), output.getSpanStart(tag), output.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * An opening tag pushes an NStyle marker holding the tag's nstyle text, or "" if there is
     * none. A closing tag takes the latest unconsumed marker, strips its spaces and splits it on
     * ";". It then applies size and colours from the marker position to the current end and
     * removes the marker.
     */
    private fun parseStyle(opening: Boolean, xmlReader: XMLReader, output: Editable) {
        // use the span to store the position at opening tag
        if (opening) {

            // A style marker is placed for every opening tag, so each closing tag removes its own.
            output.setSpan(NStyle(getAttribute(NSTYLE_DATA, xmlReader)
                    ?: ""), output.length, output.length, Spannable.SPAN_MARK_MARK)

        } else { // If we get a closing tag set NStyle

            getLastSpan(output, NStyle::class.java)?.let {
                val style = it.data?.replace(" ", "") ?: return
                val from = output.getSpanStart(it)
                val to = output.length

                // For example, "font-size: 14px; color: #ff0000" becomes ["font-size:14px",
                // "color:#ff0000"].
                val styleAttrs = style.split(";")

                handleFontSize(styleAttrs, output, from, to)
                handleFontColor(styleAttrs, output, from, to)

                output.removeSpan(it)


            }

        }
    }

    /**
     * Looks for two entries: index 0 is the last entry containing "background-color", and index 1
     * is the last entry starting with "color:". The start anchor keeps "background-color" out of
     * the second match. The value is everything after the first colon.
     */
    private fun handleFontColor(styleAttrs: List<String>, output: Editable, start: Int, end: Int) {

        try
        {
            val attrJobs = listOf(styleAttrs.findLast { it.contains(HTML_TAG_SPAN_BACKGROUND_COLOR) }, styleAttrs.findLast { Regex("^\\s*$HTML_TAG_SPAN_FONT_COLOR\\s*:").containsMatchIn(it) })

            for ((i, attr) in attrJobs.withIndex()) {

                (attr?.substring(attr.indexOf(":") + 1))?.let {

                    val color = when {
                        it.matches(Regex("rgb(a?)\\((\\s*\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(,\\s*(0(\\.\\d+)?|1(\\.0+)?)\\s*)?\\)")) -> {
                            parsRgbColor(it)
                        }

                        // An eight-digit value is read as RRGGBBAA and reordered to AARRGGBB for
                        // Color.parseColor, so "#11223380" becomes "#80112233". Colour names and
                        // three-digit forms fall to null and add no span.
                        it.matches(Regex("#([0-9a-fA-F]{8}|[0-9a-fA-F]{6})")) -> {
                            Color.parseColor(if (it.length > 7) {
                                val alpha = it.takeLast(2)
                                val color = it.substring(1, 7)
                                "#$alpha$color"
                            } else it)
                        }

                        else -> null
                    }

                    color?.let { colorValue ->

                        val span = if (i == 0) {
                            BackgroundColorSpan(colorValue)
                        } else {
                            ForegroundColorSpan(colorValue)
                        }

                        // Exclusive on both sides, so text inserted at either edge later does not
                        // take on the colour.
                        output.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                }


            }

        } catch (e: Exception) {
            // A parse failure is printed and ignored, leaving the text without colour spans.
            e.printStackTrace()
        }
    }

    /**
     * Only digits, commas and dots are kept. Three components give an opaque color. With four, the last
     * is scaled by 255, so "rgba(10,20,30,1)" gives argb(255,10,20,30).
     */
    private fun parsRgbColor(colorPattern: String): Int? {

        val colorComponents = Regex("[^0-9,.]").replace(colorPattern, "").split(",").mapNotNull { it.toFloatOrNull() }

        if (colorComponents.size < 3) return null

        return when (colorComponents.size) {
            3 -> Color.rgb(colorComponents[0].toInt(), colorComponents[1].toInt(), colorComponents[2].toInt())
            // Fractional alpha is truncated: 0.5 gives (255 * 0.5).toInt() = 127.
            4 -> Color.argb((255 * colorComponents[3]).toInt(), colorComponents[0].toInt(), colorComponents[1].toInt(), colorComponents[2].toInt())
            else -> null
        }

    }


    /**
     * Takes the last entry containing "font-size" and cuts it from its first digit. Everything up
     * to the last digit is the number and the rest is the unit. For example, "font-size:14.5px"
     * gives "14.5px", size 14.5 and unit "px", which becomes AbsoluteSizeSpan(14) in dp. "12pt"
     * has unit "pt", gives 0 and adds nothing. An entry with no digits is skipped.
     */
    private fun handleFontSize(styleAttrs: List<String>, output: Editable, from: Int, to: Int) {

        val fontSizeAttr = styleAttrs.findLast { it.contains(HTML_TAG_SPAN_FONT_SIZE) }?.let { attr ->  attr.indexOfFirst { it.isDigit() }.let { if (it < 0) "" else attr.substring(it) }}
        val fontSizeFormatIdx = fontSizeAttr?.indexOfLast { it.isDigit() } ?: -1

        if (fontSizeFormatIdx > -1) {

            val fontSize = fontSizeAttr?.substring(0, fontSizeFormatIdx + 1)?.toFloatOrNull() ?: -1f
            val fontSizeFormat = fontSizeAttr?.substring(fontSizeFormatIdx + 1) ?: ""

            // only pixel sizes are applied
            val proportion = when (fontSizeFormat) {
                FONT_FORMAT_PX -> fontSize
                else -> 0f
            }

            if (proportion > 0)
                output.setSpan(AbsoluteSizeSpan(proportion.toInt(), true), from, to, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * h4 and any other tag fall to 1f, the same as h1.
     */
    private fun getProportionForTag(tag: String): Float {
        return when (tag) {
            "h1" -> 1f
            "h2" -> 1.5f
            "h3" -> 1.17f
            "h5" -> 0.38f
            "h6" -> 0.67f
            else -> 1f
        }
    }

    /**
     * The context is held weakly so a pending fetch does not keep it alive. Once it is gone,
     * images are still applied, but without resources and without the loaded notification.
     */
    class ImageGetter(context : Context? = null, placeHolder : Drawable? = null) : Html.ImageGetter {

        private val imagePlaceHolder : Drawable? = placeHolder
        internal var context : WeakReference<Context>? = context?.weakRef()

        /**
         * A bitmap that DataManager already has is put at level 1 and returned at once, with no
         * fetch. Otherwise the placeholder, if given, sits at level 0 with its own size while the
         * image is fetched. A null source returns an empty LevelListDrawable.
         */
        override fun getDrawable(source: String?): Drawable {
            val drawable = LevelListDrawable()

            source?.let {

               DataManager.instance.getImageById(it)?.let { sourceBitmap ->

                    handleBitmapLoad(source, sourceBitmap, drawable)
                    return drawable
               }
            }

            imagePlaceHolder?.let { placeHolder ->
                drawable.addLevel(0, 0, placeHolder)
                drawable.setBounds(0, 0, placeHolder.intrinsicWidth, placeHolder.intrinsicHeight)
            }

            source?.let {

                   DataManager.instance.fetchData(HttpRequest(source, source, null, true),
                           object : OnDataResponse.Defaults<Bitmap>() {

                               override fun onResponse(response: Response<Bitmap>) {

                                   // Only a response whose requestId equals this source is
                                   // applied, so data for other requests does not land in this
                                   // drawable.
                                   response.data?.takeIf { response.requestId() == source }?.let { bitmap ->

                                       handleBitmapLoad(source, bitmap, drawable)

                                       context?.get()?.let {

                                                   // Listeners registered on NotificationBus for this
                                                   // action receive the image source under "source" in
                                                   // the extras.
                                                   NotificationBus.notify(it,
                                                           "welrolix.action.ImageLoaded",
                                                           mapOf("source" to source))
                                       }

                                   }
                               }

                               // On failure only a log line is written, and the placeholder stays
                               // in place.
                               override fun onError(error: NRError) {
                                   Log.d("TextTagHandler", "htmlParsError: image fetch error")
                               }
                           })
            }
            return drawable
        }

        /**
         * For a video thumbnail, the play drawable is overlaid on the bitmap, falling back to the
         * plain bitmap if that returns null. The image is then compressed to PNG bytes and decoded
         * again by SizingBitmapDecoder. The result is added at level 1, the bounds take its
         * intrinsic size, and the level switches to 1, so it replaces the level-0 placeholder.
         */
        internal fun handleBitmapLoad(source: String, data: Bitmap, unSpannedImageTag: LevelListDrawable) {

            val image = Uri.parse(source).let { uri ->
                    if (isVideoThumbnail(uri)) {
                        bitmapOverlay(data, getVideoOverlayDrawable(uri)) ?: data
                    } else data
            }

            val out = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.PNG, 100, out)
            val resources = context?.get()?.resources
            val decodedBitmap = SizingBitmapDecoder().decode(out.toByteArray())
            val bitmapDrawable = BitmapDrawable(resources, decodedBitmap)
            unSpannedImageTag.addLevel(1, 1, bitmapDrawable)
            unSpannedImageTag.setBounds(0, 0, bitmapDrawable.intrinsicWidth, bitmapDrawable.intrinsicHeight)
            unSpannedImageTag.level = 1
        }

        private fun getVideoOverlayDrawable(uri: Uri): Drawable? {
            return if (isVideoThumbnail(uri) && context != null) {
                context?.get()?.let {
                    it.getDrawableResource("R.drawable.youtube_play")
                }
            } else null
        }

        private fun isVideoThumbnail(uri : Uri) : Boolean {
            // Any host whose text contains "youtube" counts; a URI without a host does not.
            return uri.host?.contains("youtube") == true
        }
    }
}
