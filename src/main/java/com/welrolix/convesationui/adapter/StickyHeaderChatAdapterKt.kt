/*
 * Constants for the adapter: a not-found position and a log timestamp pattern.
 */
@file:JvmName("StickyHeaderChatAdapterKt")

package com.welrolix.convesationui.adapter

const val NotFound = -1

const val LogDatePattern = "EEE, d, MMM, hh:mm:ss a"
