/*
 * Holds the look of an article screen: outer and content padding, background, close-button
 * settings, and title and body styling. Padding is kept as IntArrays in left, top, right, bottom
 * order, and only the setters can replace them. The body section turns its font and background
 * into a CSS string through toCss. The copy constructor takes over the source's array, drawable
 * and close-config references instead of duplicating them.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.welrolix.convesationui.utils.CssStyleConfig
import com.welrolix.convesationui.utils.customFontStyle
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.px

open class ArticleUIConfig() {

    /**
     * Content padding gets a top of 16 through px; outer padding is all zeros.
     */
    constructor(context: Context):this(){
        closeUIConfig = CloseUIConfig(context)
        setContentPadding(top = 16.px)
        setPadding()
    }

    constructor(articleUIConfig: ArticleUIConfig): this(){
        closeUIConfig = articleUIConfig.closeUIConfig
        padding = articleUIConfig.padding
        background = articleUIConfig.background
        contentPadding = articleUIConfig.contentPadding
    }

    val title = TitleUIConfig()

    val body = BodyUIConfig()

    var background: Drawable = ColorDrawable(Color.WHITE)
    var closeUIConfig: CloseUIConfig? = null
    /**
     * Stays null until setPadding runs, which the context constructor does with all zeros.
     */
    internal var padding: IntArray? = null; private set
    /**
     * Stays null until setContentPadding or verticalMargin writes it.
     */
    internal var contentPadding: IntArray?  = null; private set

    @Deprecated("No longer in use, was replaced with `setContentPadding`. Will be removed on version 4.7.0",
        ReplaceWith("ArticleUIConfig.setContentPadding", "com.welrolix.convesationui.views.ArticleUIConfig"))
    /**
     * Maps to the top (index 1) and bottom (index 3) of contentPadding. Reading with no content
     * padding gives (0, 0), and writing sets left and right to 0. For example, assigning 8 to 12
     * stores [0, 8, 0, 12].
     */
    var verticalMargin: Pair<Int, Int>
        get() = with(contentPadding) { this?.let{ this[1] to this[3] } ?: Pair(0,0) }
        set(value) { contentPadding = intArrayOf(0, value.first,0,value.second) }

    fun setPadding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0){
        padding = intArrayOf(left, top, right, bottom)
    }

    fun setContentPadding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0){
        contentPadding = intArrayOf(left, top, right, bottom)
    }

    inner class TitleUIConfig {
        var background: Drawable = ColorDrawable(Color.WHITE)
        var font: StyleConfig = StyleConfig.empty()
    }

    inner class BodyUIConfig {

        @Deprecated("Use setFont(fontFamily: String, fontSize: Int?, fontColor: Int?, typefaceStyle: Int) instead")
        fun setFont(fontSize: Int?, fontColor: Int?, fontFamily: String = "", typefaceStyle: Int = Typeface.NORMAL){
            // Reorders the arguments onto the family-first overload.
            setFont(fontFamily, fontSize, fontColor, typefaceStyle)
        }

        /**
         * JvmOverloads gives Java callers versions that drop trailing defaulted arguments.
         */
        @JvmOverloads
        fun setFont(fontFamily: String="", fontSize: Int? = null, fontColor: Int? = null, typefaceStyle: Int = Typeface.NORMAL){
            font = CssStyleConfig(fontFamily, fontSize, fontColor, typefaceStyle)
        }

        fun setFont(fontFamily: String, fontUrl: String? = null, styleConfig: StyleConfig? = null){
            font = CssStyleConfig(fontFamily, fontUrl, styleConfig)
        }

        var background: Int = Color.WHITE
        var font: StyleConfig = StyleConfig.empty()
            /**
             * Can only change through the setFont overloads.
             */
            private set

        fun toCss(): String {
            val cssText = StringBuilder()

            cssText.append(font.customFontStyle())

            cssText.append(TableCssStyle)

            // Takes the background from the enclosing config's body property.
            cssText.append("body{background-color: ${this@ArticleUIConfig.body.background.colorToRGB()};}")

            // The universal selector with !important lets these rules win over the article's own
            // non-important declarations.
            font.color?.run { cssText.append("* {color: ${colorToRGB()} !important;}") }

            // Size is written in px. For example, a size of 14 gives "* {font-size: 14px
            // !important;}".
            font.size?.run { cssText.append("* {font-size: ${this}px !important;}") }

            (font as? CssStyleConfig)?.let {
                // The family rule is added only for a CssStyleConfig whose family is non-empty.
                // Style and weight rules are added for any CssStyleConfig.
                it.fontFamily.takeIf{ family -> family.isNotEmpty() }?.run { cssText.append("* {font-family:'${this}' !important;}") }
                cssText.append("body{font-style: ${it.fontStyle};}")
                cssText.append("body{font-weight: ${it.fontWeight};}")
            }

            return cssText.toString()
        }

        /**
         * Masks off alpha and pads to six hex digits. For example, 0xFF336699 gives #336699 and
         * Color.WHITE gives #FFFFFF.
         */
        private fun Int.colorToRGB(): String = String.format("#%06X", 0xFFFFFF and this)
    }

    companion object {
        /**
         * Added to every toCss result, so tables get fixed layout, at least full width, and thin
         * borders.
         */
        const val TableCssStyle = "table{table-layout: fixed;max-width: none;width: auto;min-width: 100%;border: solid thin;}td {border: solid thin}tbody {border: solid thin;}"
    }

}
