/*
 * Parser that hands its text result to a callback; the single-argument parse only returns an empty
 * function.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import com.welrolix.sdkcore.model.Parser

interface AsyncParser : Parser<Any, (String) -> Unit> {

    override fun parse(data: Any): (String) -> Unit = {}

    override fun parse(data: Any, callback: (String) -> Unit)
}
