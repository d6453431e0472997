/*
 * Exposes option styling values and a listener, stored in a caller-supplied mutable map, as typed
 * nullable properties named after their keys.
 */
package com.welrolix.convesationui.views

import android.graphics.Typeface
import android.graphics.drawable.Drawable

open class OptionsProperties(map: MutableMap<String, Any?>) {

    var optionsHorizontalAlignment: Int? by map
    var optionsVerticalAlignment: Int? by map

    var optionsTextSize: Float? by map

    var optionsFont: Typeface? by map

    var optionsTextColor: Int? by map
    var optionsBackground: Drawable? by map

    var optionsLineCount : Int? by map

    var optionsPadding: IntArray? by map

    var optionsListener: OptionActionListener? by map

    /**
     * Each assignment writes back into the caller's map, so a key that was absent now holds null;
     * a map-delegated getter would throw on a missing key. Example: an Int stored under
     * optionsTextSize becomes null.
     */
    init {
        // Values of a wrong type in the given map are replaced with null
        optionsHorizontalAlignment = map["optionsHorizontalAlignment"] as? Int
        optionsVerticalAlignment = map["optionsVerticalAlignment"] as? Int
        optionsTextSize = map["optionsTextSize"] as? Float
        optionsFont = map["optionsFont"] as? Typeface
        optionsTextColor = map["optionsTextColor"] as? Int
        optionsBackground = map["optionsBackground"] as? Drawable
        optionsLineCount = map["optionsLineCount"] as? Int
        optionsPadding = map["optionsPadding"] as? IntArray
        optionsListener = map["optionsListener"] as? OptionActionListener
    }

}
