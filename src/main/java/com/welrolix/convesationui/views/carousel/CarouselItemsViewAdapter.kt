/*
 * Feeds a RecyclerView one CarouselItemView per MultiAnswerItem and styles every item from a
 * single shared ItemProperties object. Each style setter writes into that one object. The same
 * instance is handed to every CarouselItemView when it is created, and to every holder when it is
 * bound. Data arrives through setData, whose assignment to dataItems recomputes maxOptions and
 * refreshes the whole list. The adapter stores itself in the properties map as both option and
 * item listener, then forwards those callbacks to whichever listeners were set last; clear drops
 * the data and those listeners but keeps the styles.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.convesationui.views.OptionsProperties
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.utils.notNull
import com.welrolix.sdkcore.utils.px
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * weakContext is read only once, in init, to look up the window service.
 */
class CarouselItemsViewAdapter(val weakContext : WeakReference<Context>) : RecyclerView.Adapter<CarouselItemHolder>(),
    OptionActionListener, CarouselItemsAdapter, ItemListener {

    /**
     * Assigning replaces the whole list and refreshes every row, with no per-item diff.
     */
    internal var dataItems : List<MultiAnswerItem> = ArrayList()
        set(value) {
            field = value
            // the largest persistent options count among the items
            maxOptions = if (value.isEmpty()) 0 else
                value.sortedByDescending { it.persistentOptions?.size }[0]?.persistentOptions?.size ?: 0

            notifyDataSetChanged()
        }
    /**
     * Seeds the backing map; itemRoundedCorners and itemElevation start as Int 0, so the Float
     * casts in ItemProperties.init turn them into null. The adapter is stored as both listeners,
     * so item views call back into onSelected and onImageClicked here.
     */
    private var itemProperties = ItemProperties(mutableMapOf<String, Any?>(

        "itemWidth" to 0,
        "itemMargin" to 0,
        "startingItemMargin" to 0,
        "itemBackground" to ColorDrawable(Color.parseColor( "#00000000")),
        "singleItemMargin" to 0,
        "itemRoundedCorners" to 0,
        "itemElevation" to 0,
        "infoTextAlignment" to 2,
        "infoTitleMinLines" to 1,
        "infoSubTitleMinLines" to 2,

        "optionsHorizontalAlignment" to Gravity.CENTER_HORIZONTAL,
        "optionsVerticalAlignment" to Gravity.TOP,
        "optionsLineCount" to 1,
        "optionsListener" to this@CarouselItemsViewAdapter,
        "itemListener" to this@CarouselItemsViewAdapter
    ))

    private var articleId : Long = 0
    /**
     * Passed to every bind so each item gets the largest option count of the current data set.
     */
    private var maxOptions = 0
    /**
     * Null means holders are created without an override.
     */
    private var optionLayoutRes : Int? = null
    private var optionsListener : OptionActionListener? = null
    private var itemListener : ItemListener? = null

    /**
     * Runs once, so the sizes are in place before any holder is created.
     */
    init {
        calculateItemSize()
    }

    /**
     * None of the style setters calls a notify method; they only write into the shared
     * itemProperties.
     */
    override fun setOptionsHorizontalAlignment(gravity: Int) {
        itemProperties.optionsHorizontalAlignment = gravity
    }

    override fun setOptionsVerticalAlignment(gravity: Int) {
        itemProperties.optionsVerticalAlignment = gravity
    }

    /**
     * A color equal to Color.WHITE is stored as null instead of its value, and a null size stays
     * null.
     */
    override fun setOptionsTextStyle(styleConfig: StyleConfig) {

        itemProperties.optionsTextSize = styleConfig.size?.toFloat()
        itemProperties.optionsTextColor = if (styleConfig.color == Color.WHITE) null else styleConfig.color
        itemProperties.optionsFont = styleConfig.font
    }

    override fun setOptionsBackground(background: Drawable?) {
        itemProperties.optionsBackground = background
    }

    override fun setOptionsLineCount(count: Int) {
        itemProperties.optionsLineCount = count
    }

    override fun overrideOptionsLayoutResource(optionLayoutRes: Int?) {
        this.optionLayoutRes = optionLayoutRes
    }

    /**
     * Each side goes through px before being stored, like the fixed sizes in calculateItemSize, so
     * callers pass the same units as those constants.
     */
    override fun setOptionsPadding(left: Int, top: Int, right: Int, bottom: Int) {
        itemProperties.optionsPadding = intArrayOf(left.px, top.px, right.px, bottom.px)
    }

    override fun setInfoTextAlignment(alignment: Int) {
        itemProperties.infoTextAlignment = alignment
    }

    override fun setInfoTextBackground(background: Drawable?) {
        itemProperties.infoTextBackground = background
    }

    /**
     * Same white-to-null rule as setOptionsTextStyle.
     */
    override fun setInfoTitleTextStyle(styleConfig: StyleConfig) {
        itemProperties.apply {
            infoTitleTextSize = styleConfig.size?.toFloat()
            infoTitleFont = styleConfig.font
            infoTitleColor = if (styleConfig.color == Color.WHITE) null else styleConfig.color
        }
    }

    override fun setInfoTextStyle(styleConfig: StyleConfig) {
        itemProperties.apply {
            infoTextSize = styleConfig.size?.toFloat()
            infoFont = styleConfig.font
            infoTextColor = if (styleConfig.color == Color.WHITE) null else styleConfig.color
        }
    }

    override fun setInfoTitleMinLines(lines: Int) {
        itemProperties.infoTitleMinLines = lines
    }

    override fun setInfoSubTitleMinLines(lines: Int) {
        itemProperties.infoSubTitleMinLines = lines
    }

    override fun setItemBackground(background: Drawable?) {
        itemProperties.itemBackground = background
    }

    override fun setCardStyle(radius: Float, elevation: Float) {
        itemProperties.itemRoundedCorners = radius
        itemProperties.itemElevation = elevation
    }

    override fun setOptionActionListener(listener: OptionActionListener?) {
        this.optionsListener = listener
    }

    override fun setItemActionListener(listener: ItemListener?) {
        this.itemListener = listener
    }

    /**
     * articleId is assigned first, so it is already set when the dataItems setter notifies; a null
     * list becomes empty and shows no items.
     */
    override fun setData(dataItems: List<MultiAnswerItem>?, articleId : Long) {

        this.articleId = articleId
        this.dataItems = dataItems ?: listOf()
    }

    /**
     * Callbacks arrive here from item views through the map entry, so swapping listeners needs no
     * rebinding; with no listener set they are dropped.
     */
    override fun onSelected(option: QuickOption, position: Int) {
        optionsListener?.onSelected(option, position)
    }

    override fun onImageClicked(url: String) {
        itemListener?.onImageClicked(url)
    }

    /**
     * A single view type makes every holder reusable for any position.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
    /**
     * Sizes are fixed values converted with px: items 220 wide, 56 margin for a lone item, 15
     * before the first item and 10 between items.
     */
    private fun calculateItemSize() {

        val displayMetrics = DisplayMetrics()

        val display = (weakContext.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display?.getMetrics(displayMetrics)

        val screenWidth = displayMetrics.widthPixels

        itemProperties.apply {
            itemWidth = 220.px
            singleItemMargin = 56.px
            itemMargin = 10.px
            startingItemMargin = 15.px
        }
    }

    /**
     * The layout override is copied only when set, and only at creation, so holders made before
     * overrideOptionsLayoutResource keep what they had.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemHolder {
        return CarouselItemHolder(CarouselItemView(parent.context, itemProperties)).apply {
            this@CarouselItemsViewAdapter.optionLayoutRes?.let { optionLayoutRes = it }
        }
    }

    /**
     * Lets the holder reset itself before it is reused for another position.
     */
    override fun onViewRecycled(holder: CarouselItemHolder) {
        holder.clear()
    }

    override fun onBindViewHolder(holder: CarouselItemHolder, position: Int) {

        // Stores the adapter position on the view itself.
        holder.itemView.tag = position
        holder.bindData(dataItems[position], itemProperties, maxOptions)

        // With three items the margin pairs are (15,0), (10,0) and (10,10): only the last item
        // gets a second margin, equal to its first; a lone item gets (56,0).
        when {
            itemCount == 1 -> holder.setItemMargins(itemProperties.singleItemMargin ?: 0, 0)
            else -> {
                val margin = if (position == 0) itemProperties.startingItemMargin ?: 0 else itemProperties.itemMargin ?: 0
                val rightMargin = if (position == itemCount - 1 && position > 0) margin else 0
                holder.setItemMargins(margin, rightMargin)
            }
        }

        // Asks for a new layout pass so the margins just set are applied.
        holder.itemView.requestLayout()
    }

    override fun getItemCount(): Int = dataItems.size

    /**
     * Goes through the dataItems setter, so maxOptions drops to 0 and the list refreshes; styles
     * and optionLayoutRes are left unchanged.
     */
    override fun clear() {
        dataItems = listOf()
        itemListener = null
        optionsListener = null
        articleId = 0
    }

    /**
     * Every property is delegated to the map given to OptionsProperties, so reading or writing a
     * property reads or writes its key in that shared map.
     */
    class ItemProperties(map : MutableMap<String, Any?>) : OptionsProperties(map) {

        var itemWidth: Int? by map
        var itemMargin : Int? by map
        var startingItemMargin : Int? by map
        var itemBackground : Drawable? by map
        var singleItemMargin : Int? by map
        var itemRoundedCorners: Float? by map
        var itemElevation : Float? by map

        var infoTextAlignment : Int? by map
        var infoTitleTextSize : Float? by map
        var infoTextSize : Float? by map
        var infoTextBackground : Drawable? by map
        var infoFont : Typeface? by map
        var infoTitleFont : Typeface? by map
        var infoTextColor: Int? by map
        var infoTitleColor: Int? by map
        var infoTitleMinLines : Int by map
        var infoSubTitleMinLines : Int by map

        var itemListener : ItemListener? by map

        /**
         * Each key is cast and written back, so a missing key or a value of the wrong type becomes
         * a null entry, for example the Int 0 under itemRoundedCorners.
         */
        init {

            itemWidth = map["itemWidth"] as? Int
            itemMargin = map["itemMargin"] as? Int
            startingItemMargin = map["startingItemMargin"] as? Int
            itemBackground = map["itemBackground"] as? Drawable
            singleItemMargin = map["singleItemMargin"] as? Int
            itemRoundedCorners = map["itemRoundedCorners"] as? Float
            itemElevation = map["itemElevation"] as? Float

            infoTextAlignment = map["infoTextAlignment"] as? Int
            infoTitleTextSize = map["infoTitleTextSize"] as? Float
            infoTextSize = map["infoTextSize"] as? Float
            infoTextBackground = map["infoTextBackground"] as? Drawable
            infoFont = map["infoFont"] as? Typeface
            infoTitleFont = map["infoTitleFont"] as? Typeface
            infoTextColor = map["infoTextColor"] as? Int
            infoTitleColor = map["infoTitleColor"] as? Int
            // These two use hard casts and throw unless the map holds an Int; the adapter seeds
            // them with 1 and 2.
            infoTitleMinLines = map["infoTitleMinLines"] as Int
            infoSubTitleMinLines = map["infoSubTitleMinLines"] as Int
        }
    }

}
