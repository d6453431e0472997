/*
 * Collects stateless Kotlin extensions and top-level helpers for the SDK: keyboard and
 * accessibility calls, toasts and snackbars, view-tree searches, bitmap compositing, density
 * conversion, calendar-day math, name-based resource lookup, Parcel null flags, Gson byte encoding
 * and coroutine dispatch. No function keeps state between calls, and each one builds what it
 * needs, such as a fresh Calendar, SimpleDateFormat or Gson. Resource lookups chain together: a
 * dotted name is split by toResourceNameNType, resolved by getResourceIdentifier, and id 0 means
 * not found. View searches recurse through children() or climb parents. The Parcel null-flag
 * helpers must be called in the same order on write and read.
 */
package com.welrolix.sdkcore.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.Parcel
import android.text.Spanned
import android.text.SpannedString
import android.text.style.URLSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.welrolix.sdkcore.utils.network.OnDataResponse

import java.lang.ref.Reference
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.NoSuchElementException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hides the soft keyboard using the view's window token, or the Activity's decor view token when
 * the view is null or detached. It then announces that accessibility focus was cleared.
 */
fun Context?.hideKeyboard(view: View?) {
    val inputMethodManager = this?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
    if (inputMethodManager != null){
        val binder = view?.windowToken
            ?: (this as? Activity)?.window?.decorView?.windowToken
        inputMethodManager.hideSoftInputFromWindow(binder, 0)
    }
    // This event is sent whenever the context is non-null, even if no InputMethodManager was
    // found.
    this?.sendAccessibilityEvent(this.obtainAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED))
}

/**
 * Builds a pooled event stamped with this context's package name. Text is added only when
 * eventText is non-null.
 */
fun Context.obtainAccessibilityEvent(eventType : Int, eventText: String? = null): AccessibilityEvent {
    return AccessibilityEvent.obtain().also {
        it.eventType = eventType
        it.className = it.javaClass.name
        it.packageName = this@obtainAccessibilityEvent.packageName
        if (eventText != null) {
            it.text.add(eventText)
        }
    }
}

/**
 * Drops the event when accessibility is off, so callers can send unconditionally.
 */
fun Context.sendAccessibilityEvent(event: AccessibilityEvent) {
    val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    if (am.isEnabled) {
        am.sendAccessibilityEvent(event)
    }
}

/**
 * A null context reports false, and so do landscape and undefined orientations.
 */
fun Context?.isPortraitMode() : Boolean {
    this?.resources?.let {
        return it.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
    return false
}

/**
 * The optional background replaces the toast's own, and only when the toast has a view.
 */
@JvmOverloads
fun toast(context: Context, string: String, timeout: Int = Toast.LENGTH_LONG, background: Drawable? = null){
    Toast.makeText(context, string, timeout).apply {
        background?.apply {
            view?.background = this
        }
    }.show()
}

/**
 * Shows the toast at once and returns it so the caller can cancel it. A gravity of -1 keeps the
 * platform's default position.
 */
@JvmOverloads
fun View.toast(text: String, timeout: Int = Toast.LENGTH_LONG, gravity: Int = -1, xOffset: Int = 0, yOffset: Int = 0): Toast {
    with(Toast.makeText(context, text, timeout)) {
        if (gravity != -1) {
            setGravity(gravity, xOffset, yOffset)
        }
        show()
        return this
    }
}

@JvmOverloads
fun View.snack(text: String,
               timeout: Int = Snackbar.LENGTH_LONG,
               anchorID: Int = -1,
               anchorGravity: Int = Gravity.CENTER,
               margins: IntArray = intArrayOf(),
               backgroundColor: Int = -1,
               disableSwipes : Boolean = true): Snackbar {

    val snackbar = Snackbar.make(this, text, timeout)

    // Placement depends on the parent: a CoordinatorLayout gets an anchor only when anchorID is
    // not -1, while a FrameLayout is forced to the bottom with wrap-content height.
    snackbar.view.layoutParams.also {
        when (it) {
            is CoordinatorLayout.LayoutParams -> {
                if (anchorID != -1) {
                    it.anchorId = anchorID
                    it.anchorGravity = anchorGravity
                }
            }
            is FrameLayout.LayoutParams -> {
                it.gravity = Gravity.BOTTOM
                it.height = FrameLayout.LayoutParams.WRAP_CONTENT
            }
        }
    }

    // Margins go to the receiver view's own layout params in left, top, right, bottom order, and
    // only if those are margin params. Fewer than four entries leaves them unchanged.
    if (margins.size >= 4) {
        (this.layoutParams as? ViewGroup.MarginLayoutParams)?.also {
            it.setMargins(margins[0], margins[1], margins[2], margins[3])
        }
    }

    // -1 means keep the Snackbar's default background.
    if (backgroundColor != -1) {
        snackbar.view.setBackgroundColor(backgroundColor)
    }

    val snackView = snackbar.view

    if (disableSwipes) {
        // removing the behavior once laid out prevents swipe-to-dismiss
        snackView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so it runs once, on the first frame after layout
                // when the behavior exists. Returning true lets that frame draw.
                snackView.viewTreeObserver.removeOnPreDrawListener(this)
                (snackView.layoutParams as? CoordinatorLayout.LayoutParams)?.also { params ->
                    params.behavior = null
                }
                return true
            }
        })
    }

    snackbar.show()
    return snackbar
}

/**
 * Looks for the id in this view, then in the nearest ViewGroup (itself or its parent) and all its
 * descendants, and then climbs one parent at a time and searches again. It returns null once the
 * climb reaches a parent that is not a ViewGroup.
 */
fun View.searchForView(id: Int): View? {
    if (this.id == id) {
        return this
    } else {
        val parent = (this as? ViewGroup) ?: (this.parent)
        if (parent is ViewGroup) {
            parent.findViewById<View>(id)?.let {
                return it
            } ?: parent.let {
                // Each level searches its whole subtree again, so subtrees below are searched more
                // than once on the way up.
                return it.parent?.let {
                    return (it as? ViewGroup)?.searchForView(id)
                }
            }
        } else {
            return null
        }
    }
}

/**
 * The parent supplies layout params, but by default the inflated view is not added to it.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return inflate(layoutRes, this, attachToRoot)
}

fun View.inflate(@LayoutRes layoutRes: Int, root : ViewGroup?, attachToRoot : Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes,root, attachToRoot)
}

/**
 * hideState lets callers pass View.INVISIBLE to keep the view's space instead of GONE.
 */
@JvmOverloads
fun View.visibility(visible: Boolean, hideState: Int = View.GONE) {
    visibility = if (visible) View.VISIBLE else hideState
}

/**
 * Depth-first pre-order: the receiver is checked first, then each child subtree in child order,
 * and the first match wins.
 */
fun <T: View> View.findOptionalIncSelf(id: Int): T? {
    return when {
        this.id == id -> this as T
        else -> {
            when (this) {
                is ViewGroup -> this.children().firstNotNullOfOrNull { it.findOptionalIncSelf<T>(id) }
                else -> null
            }
        }
    }
}

/**
 * Same pre-order walk as findOptionalIncSelf, but matched with isInstance, so the receiver itself
 * can be the result.
 */
fun <T: View> View.findFirstOfType(type: Class<T>): T? {

    if (type.isInstance(this))
        return this as T

    return when (this) {
        is ViewGroup -> this.children().firstNotNullOfOrNull { it.findFirstOfType(type) }
        else -> null
    }
}

/**
 * With no drawable the input bitmap itself is returned, not a copy.
 */
fun bitmapOverlay(backBpm: Bitmap, frontBpm: Drawable?): Bitmap {

    if (frontBpm == null) return backBpm

    val bmOverlay =
        Bitmap.createBitmap(backBpm.width, backBpm.height, backBpm.config!!)

    // The drawable is rasterized at its intrinsic size and is not scaled to the back bitmap.
    val frontBitmap = Bitmap.createBitmap(frontBpm.intrinsicWidth, frontBpm.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(frontBitmap)
    frontBpm.setBounds(0,0,frontBpm.intrinsicWidth, frontBpm.intrinsicHeight)
    frontBpm.draw(c)

    val canvas = Canvas(bmOverlay)

    // Centers the icon. For example, a 100x100 back with a 24x24 icon gives iconX = iconY = (100 -
    // 24) / 2 = 38.0.
    val iconX = ((canvas.width - frontBitmap.width) / 2.0f)
    val iconY = ((canvas.height - frontBitmap.height) / 2.0f)

    // Corner radius in pixels. The new bitmap starts transparent, so the area outside the rounded
    // rectangle stays clear, and CLAMP keeps the shader from tiling.
    val radius = 24f
    val paint = Paint().also {
        it.isAntiAlias = true
        it.shader = BitmapShader(backBpm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    canvas.drawRoundRect(
        RectF(0f, 0f, bmOverlay.width.toFloat(), bmOverlay.height.toFloat()),
        radius,
        radius,
        paint
    )

    canvas.drawBitmap(frontBitmap, iconX, iconY, null)
    return bmOverlay
}

/**
 * Divides by the system display density and truncates. At density 2.75, 27.dp is 27 / 2.75 = 9.8,
 * which becomes 9.
 */
val Int.dp: Int
    get() = (this /Resources.getSystem().displayMetrics.density).toInt()

/**
 * Multiplies by the system density, not a per-context one, and truncates. At density 2.75, 10.px
 * is 27.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Int.toPx() = px

/**
 * A weak reference is cleared once the value is otherwise unreachable. A soft one is kept until
 * memory runs short.
 */
fun <T> T.weakRef() = WeakReference(this)

fun <T> T.softRef() = SoftReference(this)

fun Any?.ifNotNull(block : () -> Unit){
    if (this != null) block()
}

/**
 * Unlike ifNotNull, the value is passed to the block, and the call is inlined.
 */
inline fun <T> T.notNull(f: (T) -> Unit) {
    if (this != null) {
        f(this)
    }
}

fun String.toSpanned(): Spanned {
    return SpannedString(this)
}

fun String.endsWithNewLine(): Boolean {
    // Falls back to "\n" when getSystemLineSeparator returns null.
    return endsWith(getSystemLineSeparator() ?: "\n")
}

/**
 * A missing or unreadable asset font makes createFromAsset throw, which is mapped to
 * Typeface.DEFAULT.
 */
fun Context.getTypeface(fontPath: String): Typeface {
    return try {
        Typeface.createFromAsset(assets, fontPath)
    } catch (e: RuntimeException) {
        Typeface.DEFAULT
    }
}

/**
 * Only a missing resource falls back to DEFAULT. Other exceptions propagate.
 */
fun Context.getTypeface(fontId: Int): Typeface {
    return try {
        resources.getFont(fontId)
    } catch (e: Resources.NotFoundException) {
        Typeface.DEFAULT
    }
}

/**
 * A new formatter is made per call because SimpleDateFormat instances are not thread-safe. The
 * default time zone applies.
 */
fun Long.toDateFormat(pattern: String, locale: Locale = Locale.getDefault()): String =
    SimpleDateFormat(pattern, locale).format(this)

/**
 * 86,400,000 ms. The L keeps the product a Long.
 */
const val DayInMillis = 24 * 60 * 60 * 1000L
fun getDaysBetween(newerTime: Long, olderTime: Long): Long {
    val newerDay = getDayStart(newerTime)
    val olderDay= getDayStart(olderTime)
    // Both times are first cut to local midnight, so 23:50 and 00:10 the next day count as 1 day.
    // The millisecond difference is rounded to whole days, so a 23 or 25 hour day still counts as one.
    return Math.round((newerDay - olderDay).toDouble() / DayInMillis)
}

/**
 * Compares year and day of year in the default time zone, so 23:59 and 00:01 on the next day are
 * different days.
 */
fun isSameDay(date1: Long, date2: Long): Boolean {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
    cal1.timeInMillis = date1
    cal2.timeInMillis = date2
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(
        Calendar.DAY_OF_YEAR
    ) == cal2.get(Calendar.DAY_OF_YEAR)
}

/**
 * Truncates to local midnight. Any time on a given day maps to the same value, which
 * getDaysBetween relies on.
 */
fun getDayStart(dateTime: Long): Long {
    val cal = Calendar.getInstance()
    cal.timeInMillis = dateTime
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

/**
 * Expects at least three dot-separated parts. The first is ignored, the second is the type and the
 * rest is rejoined as the name: "R.drawable.icon" gives ("icon", "drawable"), and "icon" gives
 * null. The name comes first, matching getIdentifier's argument order.
 */
fun String.toResourceNameNType(): Pair<String, String>? {
    return this.split(".").takeIf { it.size >= 3 }?.let { Pair(it.subList(2, it.size).joinToString("."), it[1]) }
}

/**
 * A non-blank receiver is returned unchanged. Otherwise resourceName is looked up as a dotted
 * resource name, and the name itself is returned when the context is null or the lookup fails.
 */
fun String?.defaultsTo(context : Context?, resourceName : String): String{

    return if (isNullOrBlank()) {

        // The template turns the CharSequence into a plain String, dropping any styling spans.
        context?.getStringResource(resourceName)?.let {
            "$it"

        } ?: resourceName

    } else {
        this
    }
}

/**
 * Gives null when the name does not resolve, or when the value is not a string, since
 * TypedValue.string is then null.
 */
fun Context.getStringResource(resourceName: String): CharSequence? {
    return getResource(this, resourceName)?.string
}

/**
 * Formats with the given arguments. An unresolved name gives null, not an exception.
 */
fun Context.getStringResource(resourceName: String, vararg formatArgs: String): String? {
    val resId = getResourceIdentifier(this, resourceName)
    return if (resId != 0)
        resources.getString(resId, *formatArgs)
    else null
}

/**
 * A missing color is logged and returned as null instead of throwing.
 */
fun Context.getColorResource(@ColorRes resId: Int): Int? {
    return try {
        ContextCompat.getColor(this, resId)
    } catch (e: Resources.NotFoundException) {
        Log.e("utilityMethods", "!!! Context.getColorResource: color resource not found")
        null
    }
}

fun Context.getDrawableResource(@DrawableRes resId: Int): Drawable? {
    return try {
        ContextCompat.getDrawable(this, resId)
    } catch (e: Resources.NotFoundException) {
        Log.e("utilityMethods", "!!! Context.getDrawableResource: drawable resource not found")
        null
    }
}

/**
 * A null name, or one that does not resolve to an id, gives null.
 */
fun Context.getDrawableResource(resourceName: String?): Drawable? {

    resourceName?.also {
        getResourceIdentifier(this, it).takeIf { id -> id != 0 }?.let {resId ->
            return getDrawableResource(resId)
        }
    }
    return null
}

@Suppress("unchecked")
fun getResource(context: Context, resourceName: String): TypedValue? {

    getResourceIdentifier(context, resourceName).takeIf { it != 0 }?.let {
        val outValue = TypedValue()
        // resolveRefs = true follows references, so a resource pointing to another yields the
        // final value.
        context.resources.getValue(it, outValue, true)

        return outValue
    }

    return null
}
/**
 * Resolves the name in the app's own package. It returns 0 both for a malformed name and for a
 * resource that does not exist.
 */
fun getResourceIdentifier(context: Context, resourceName: String): Int {

    resourceName.toResourceNameNType()?.let {

        return context.resources.getIdentifier(it.first, it.second, context.packageName)
    }
    return 0
}

/**
 * Null and empty strings read back the same, as "".
 */
fun Parcel.readSafeString(): String {
    return readString() ?: ""
}

@Suppress("unchecked")
fun <T> Parcel.readNullable(reader : (Parcel) -> T?) : T? {

    // Reads the presence flag written by writeNullable, so both must be used at the same position
    // in the parcel.
    return if (readInt() != 0) {
        reader(this)

    } else null
}

/**
 * Writes 1 followed by the value, or only 0 for null.
 */
fun <T> Parcel.writeNullable(value : T?, writer : (Parcel, T) -> Unit){

    value?.let {
        writeInt(1)
        writer(this, it)

    } ?: writeInt(0)
}

fun <T> T.runMain(coroutineScope: CoroutineScope? = null, run : T.() -> Unit){
    // On the main thread the block runs at once. From any other thread it is launched on Main in the
    // given scope, or GlobalScope when none is given, so blocks posted from one thread run in their
    // order and this call returns before the block has run.
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        run(this)
    } else {
        (coroutineScope ?: GlobalScope).launch(Dispatchers.Main) {
            withContext(Dispatchers.Main) {
                this@runMain.run()
            }
        }
    }
}

/**
 * An empty list gives "" rather than "[]".
 */
fun <T> List<T>.toJson(): String {
    return if (isNotEmpty()) {
        val gSon = Gson()
        gSon.toJson(this)
    } else {
        ""
    }
}

fun Any.asByteArray(): ByteArray {

    return try {
        GsonBuilder().also {
            // whole-number doubles are written as longs
            it.registerTypeAdapter(Double::class.javaPrimitiveType, object : JsonSerializer<Double?> {
                override fun serialize(src: Double?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
                    // For example, 3.0 is written as 3, while 3.5 and null are kept as they are.
                    // Only fields of primitive double type use this serializer.
                    return (if (src != null && src.compareTo(src.toLong()) == 0) JsonPrimitive(src.toLong()) else null) ?: JsonPrimitive(src)
                }
            })
        }.create().toJson(this).toByteArray()

    } catch (e: Exception) {
        // Any serialization failure gives an empty array, so callers cannot tell it apart from
        // empty content.
        ByteArray(0)
    }
}

/**
 * Decodes the bytes as a UTF-8 string and parses them into T. Any parse or type error gives null.
 */
inline fun <reified T : Any> ByteArray.fromByteArray(): T? {
    return try {
        val gson =  GsonBuilder().also {
            it.registerTypeAdapter(Double::class.javaPrimitiveType, object : JsonSerializer<Double?> {
                override fun serialize(src: Double?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
                    return (if (src != null && src.compareTo(src.toLong()) == 0) JsonPrimitive(src.toLong()) else null) ?: JsonPrimitive(src)
                }
            })
        }.create()

        gson.fromJson(String(this), T::class.java)

    } catch (e: Exception) {
        null
    }
}

/**
 * Runs the block with the context as receiver only when it is non-null.
 */
fun Context?.runNotNull(block : Context.() -> Unit){
    this?.apply(block::invoke)
}

/**
 * Returns a snapshot list, empty for non-groups, so later child changes do not affect it.
 */
fun View.children(): List<View> {
    return (this as? ViewGroup)?.let {
        (0 until it.childCount).map { index -> it.getChildAt(index) }
    } ?: listOf()
}

/**
 * Walks the live child list by index, and does nothing for non-groups.
 */
fun View.forEachChild(action : (View) -> Unit){
    (this as? ViewGroup)?.apply {
        (0 until childCount).forEach { index -> action(getChildAt(index)) }
    }
}

/**
 * The default is also returned when the key maps to null, and when the map itself is null.
 */
@Suppress("UNCHECKED_CAST")
fun <K, V> Map<K, V>?.getValueOrDefault(key: K, defValue: V): V {
    return this?.get(key) ?: defValue
}

fun <T> List<T>.activateForEach(action : T.() -> Unit){
    this.forEach { it.action() }
}

/**
 * Runs the block when the receiver is null or matches, and then returns the receiver. It returns
 * null otherwise, so a null result does not show which case happened.
 */
fun <T> T?.isNullOr(predicate: (T) -> Boolean, block : () -> Unit): T? {

    if (this == null || predicate(this)) {
        block()
        return this
    }

    return null
}

/**
 * Evaluates other() and returns it only if it differs by equals: 5.takeIfChanged { 6 } gives 6,
 * and 5.takeIfChanged { 5 } gives null.
 */
inline fun <T> T.takeIfChanged(other: () -> T): T? = other().takeIf { this != it }

@Suppress("UNCHECKED_CAST")
@Deprecated(level = DeprecationLevel.WARNING, message = "We're no longer use this method. It would be removed on version 4.6.0", replaceWith = ReplaceWith("getSpans(start, end, URLSpan::class.java).isNotEmpty()", "android.text.style.URLSpan"))
fun Spanned.hasUrlSpan(start: Int = 0, end: Int = this.length): Boolean {
    return getSpans(start, end, URLSpan::class.java).isNotEmpty()
}

/**
 * Scans from the most recently added fragment backward and returns the first visible one. It
 * throws when none is visible.
 */
fun FragmentManager.getCurrent(): Fragment {
    for (i in fragments.indices.reversed()) {
        val fragment = fragments[i]
        if (fragment.isVisible) {
            return fragment
        }
    }
    throw NoSuchElementException("List contains no element matching the predicate.")
}

/**
 * Reads only fields declared on the runtime class, including private ones, and not inherited
 * fields. Entries are joined with ", ", and any failure prints the trace and returns "".
 */
fun <T : Any> T.stringFields(): String {
    return try {
        this::class.java.declaredFields.joinToString {
            it.isAccessible = true
            it.name + ": ${it[this]} "
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        ""
    }
}

/**
 * Truncates to max characters. Null becomes "".
 */
fun String?.log(max: Int = 200): String {
    return this?.let { this.take(max) } ?: ""
}

/**
 * Null is never a match. The pattern is the platform's Patterns.EMAIL_ADDRESS.
 */
fun String?.isEmail(): Boolean {
    return this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String?.isPhone(): Boolean {
    return this != null && Patterns.PHONE.matcher(this).matches()
}

/**
 * Lets a nullable reference be read without a null check, giving null if the reference is null or
 * already cleared.
 */
fun <T> Reference<T>?.get(): T? {
    return this?.let { it.get() }
}

/**
 * Runs the block only for a non-null receiver, and always returns the receiver.
 */
fun <T> T?.jApply(block : (T?) -> Unit): T? {
    this?.apply(block)
    return this
}

/**
 * Prints every frame of the current thread's stack to standard output, including getStackTrace
 * itself.
 */
fun printTrace() {
    Thread.currentThread().stackTrace.forEach(::println)
}

/**
 * With a SupervisorJob, one failed child does not cancel the others. The caller cancels the scope
 * through the job.
 */
fun IOScope(job: Job = SupervisorJob()): CoroutineScope =
    CoroutineScope(job + Dispatchers.IO)

/**
 * Unchecked cast of the receiver to [T].
 */
fun <T> Any?.getAs(): T = this as T

/**
 * Treats the Int as seconds. The Long multiply avoids Int overflow, so 5.millisec is 5000.
 */
val Int.millisec: Long
    get() = this * 1000L

/**
 * Returns the erased class of T, so any type arguments of T are not part of the result.
 */
inline fun <reified T : Any> OnDataResponse<T>.getT(): Type {
    return T::class.java
}
