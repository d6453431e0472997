/*
 * Holds the fallback text shown when a history element cannot be recovered.
 */
package com.welrolix.convesationui.views.chatelement

const val CorruptedElementText = "x x\n @"
