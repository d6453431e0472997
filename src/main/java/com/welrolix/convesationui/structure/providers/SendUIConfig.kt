package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.nanoengine.model.configuration.StyleConfig

/** SendUIConfig
 *
 * Messages input view's configuration model
 *
 * @property speecherUIConfig - the speech related images and content description
 * @property sendImage - the send image
 * @property keyboardImage - holds an alternative keyboard image
 * @property textStyle - the text's styling properties such as size, typeface, and text color.
 * @property sendText - the send text
 * @property sendContentDescription - will be passed as a content description.
 * @property altHint - the alternative hint text
 *
 */
class SendUIConfig(context: Context) {

    /**
     * Each SendUIConfig gets its own SpeecherUIConfig, built from the same context.
     */
    var speecherUIConfig: SpeecherUIConfig = SpeecherUIConfig(context)

    /**
     * ContextCompat.getDrawable can return null, so both images are nullable.
     */
    var sendImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.send_selector)
    var keyboardImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.keyboard)

    var textStyle: StyleConfig? =
        StyleConfig(color = ContextCompat.getColor(context, R.color.send_text))

    /**
     * altHint and sendText default to the same R.string.send text. Changing one leaves the other
     * as it is.
     */
    var altHint: String? = context.getString(R.string.send)

    var sendText: String? = context.getString(R.string.send)
    var sendContentDescription: String? = context.getString(R.string.send_cd)

    class SpeecherUIConfig(context: Context) {
        // holdImage is the only image with no default; it stays null unless set.
        // speechContentDescription is the only value here that can never be null.
        var holdImage: Drawable? = null
        var speakerImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.speaker_on)
        var micImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.speech_mic_selector)
        var speechContentDescription: String = context.getString(R.string.speech_cd)
    }
}
