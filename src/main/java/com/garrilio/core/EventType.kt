/*
 * Source-retained marker annotation with no members, dropped from compiled output.
 */
package com.garrilio.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class EventType ()
