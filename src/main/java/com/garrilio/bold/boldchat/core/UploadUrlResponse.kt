/*
 * Holds an optional token and a nullable URL for an upload.
 */
package com.garrilio.bold.boldchat.core

internal class UploadUrlResponse(val token: String? = null, val uploadUrl: String?)
