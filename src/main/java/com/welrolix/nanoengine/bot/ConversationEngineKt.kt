/*
 * Holds the engine's log tag, exposed to Java through the ConversationEngineKt class.
 */
@file:JvmName("ConversationEngineKt")

package com.welrolix.nanoengine.bot

const val TAG_Engine = "ConversationEngine"
