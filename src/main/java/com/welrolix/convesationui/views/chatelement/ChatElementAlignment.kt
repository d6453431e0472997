package com.welrolix.convesationui.views.chatelement

import kotlin.annotation.AnnotationRetention

/**
 * Annotation class that defines the alignment of components in a chat element.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ChatElementAlignment
