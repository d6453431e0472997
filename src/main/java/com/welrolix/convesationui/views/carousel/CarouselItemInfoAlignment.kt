/*
 * Source-only marker annotation for parameters, fields and expressions holding a carousel item
 * info alignment.
 */
package com.welrolix.convesationui.views.carousel

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD, AnnotationTarget.EXPRESSION)
annotation class CarouselItemInfoAlignment
