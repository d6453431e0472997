package com.welrolix.convesationui.structure.feedback

import android.graphics.drawable.Drawable

/**
 * One feedback choice as a feedback view shows it: its text, the value reported when it is picked
 * (the element's positive or negative value), and an optional icon.
 */
class FeedbackOption(var text: String?, var value: String, var drawable: Drawable? = null)
