/*
 * Holds string keys for custom chat texts, plus a marker annotation kept only in source.
 */
package com.welrolix.convesationui.structure

object ChatCustomText {

    @Retention(AnnotationRetention.SOURCE)
    annotation class CustomText {
    }

    const val CustomNoAnswerText = "custom_no_answer_text"
}
