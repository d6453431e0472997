/*
 * Told whether submitting a post-chat form worked, with that form.
 */
package com.garrilio.bold.boldchat.visitor.api

interface PostChatSubmitListener {
    fun onPostChatSubmitted(postChatForm: Form)
    fun onPostChatSubmitFailed(postChatForm: Form, errorCode: Int, message: String)
}
