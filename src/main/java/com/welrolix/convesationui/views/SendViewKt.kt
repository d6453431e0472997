package com.welrolix.convesationui.views

import com.welrolix.convesationui.structure.providers.SendUIConfig
import unnamed.SpeecherImageView

/**
 * Applies a {@link SendUIConfig.SpeecherUIConfig} to the {@link SpeecherImageView}
 * @see SpeecherImageView
 *
 * @param uiConfig the {@link SendUIConfig.SpeecherUIConfig} to set.
 */
fun SpeecherImageView.setUIConfig(uiConfig: SendUIConfig.SpeecherUIConfig?) {
    // A null config leaves the view untouched.
    uiConfig?.let {
        it.micImage?.let { setImageDrawable(it) }
        // Always overwritten, even with null, while a null micImage keeps the current image.
        contentDescription = it.speechContentDescription
    }
}
