package com.welrolix.convesationui.structure.handlers

import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement
import com.welrolix.sdkcore.model.ChatStatement

/**
 * Every method has a default, so implementers override only what they need.
 */
interface ChatElementHandler {

    /**
     * callback method to update the ui with new chat elements that are currently loaded by the controller.
     * @param element the element to be displayed.
     * @param preInject a callback to be called before the injection begins. implement in order to run operations before the injection animation starts.
     */
    fun injectElement(element: ChatElement, preInject: (() -> Unit)? = null): ChatElement? {
        // A true intercept consumes the element: preInject is skipped and null is returned.
        if (intercept(element)) {
            return null
        }

        preInject?.invoke()

        // A non-null result is always the same element that was passed in.
        return element
    }

    fun intercept(element: ChatElement): Boolean { return false }

    /**
     * Convert a ChatStatement to ChatElement
     */
    fun injectElement(statement: ChatStatement, preInject: (() -> Unit)? = null): ChatElement? {
        // Routes through the element overload so intercept also applies to factory-built elements.
        return injectElement(ChatElementFactory.create(statement), preInject)
    }

    fun storeElement(element: ChatElement) {}

    @Deprecated("timestamp -> id")
    fun updateElement(timestamp: Long, chatElement: ChatElement? = null){}

    fun updateElement(id: String, chatElement: ChatElement? = null){}

    /**
     * callback method to update the status of a displayed chat element.
     * @param chatElement the element whose status is updated.
     */
    fun updateStatus(chatElement: ContentChatElement, status: Int){}

    /**
     * Convert an outgoing ChatStatement to ChatElement and update its status
     */
    fun updateStatus(statement: ChatStatement?, status: Int){
        (statement as? OutgoingStatement)?.apply {
            // Null or non-outgoing statements, or a null factory result, leave the status
            // untouched.
            ChatElementFactory.create(this)?.let {
                updateStatus(it, status)
            }
        }
    }
}
