/*
 * Declares only a private log-tag constant, visible within this file.
 */
package com.garrilio.async

private const val MessageManage_TAG = "MessagesManager"
