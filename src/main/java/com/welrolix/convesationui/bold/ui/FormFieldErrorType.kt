/*
 * Marker annotation kept only in source; compilation discards it.
 */
package com.welrolix.convesationui.bold.ui

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class FormFieldErrorType
