/*
 * Source-only marker annotation for a carousel options horizontal alignment value.
 */
package com.welrolix.convesationui.views.carousel

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class CarouselItemOptionsHorizontalAlignment
