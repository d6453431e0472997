/*
 * Defines the calls that a chat screen's host implements so that other code can add, remove and
 * update chat elements, show or remove fragments and dialogs, update or hide components named by a
 * type string, and post notifications. Members with empty default bodies are optional to
 * implement, while the rest must be implemented. The overloads marked with DeprecationLevel.ERROR
 * fail to compile when called from Kotlin. Of these, only injectOptions does any work: it builds
 * an element and hands it to injectElement.
 */
package com.welrolix.convesationui.structure.handlers

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.elements.QuickOptionsElement
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.Notification

interface ChatDelegate {

    /**
     * The LifecycleOwner half may be null, so callers must handle the case where only a provider
     * is present.
     */
    val viewModelProvider: Pair<ViewModelProvider, LifecycleOwner?>
    val canDelegate: Boolean

    @Deprecated("timestamp -> id")
    fun removeElement(timestamp: Long)

    /**
     * This id-based form replaces the Long timestamp overload above, which only warns when used.
     */
    fun removeElement(id: String)

    fun removeElements(predicate: (ChatElement) -> Boolean)

    @Deprecated("Should not be used. ChatDelegate implementation is no longer passes elements to be stored in history.", replaceWith = ReplaceWith("BaseChatUIHandler.storeElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun storeElement(timestamp: Long) {}

    /**
     * Callers that pass only a fragment ask for it to be added to the back stack with no animation
     * array.
     */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true, animations: Array<Int?>? = null): Boolean

    fun showDialog(fragment: DialogFragment): Boolean

    fun removeFragment(fragment: Fragment)

    fun updateCmp(cmpType: String, cmpData: Any? = null)

    /**
     * A MutableMap or a bare null argument picks this overload over the Any? one, because its
     * parameter type is more specific.
     */
    fun updateCmp(cmpType: String, data: MutableMap<String, Any>? = null)

    fun injectElement(element: ChatElement)

    /**
     * Calls that omit onlyHide pass true.
     */
    fun removeCmp(cmpType: String, onlyHide: Boolean = true)

    fun notify(notification: Notification)

    fun setWaiting(waiting: Boolean) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.injectElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun injectIncoming(statement: ChatStatement) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.injectElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun injectOutgoing(statement: ChatStatement) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.injectElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun injectSystem(statement: ChatStatement) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.injectElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun injectFeedback(feedbackElement: FeedbackElement) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.injectOptions", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun injectOptions(options: List<QuickOption>?, statement: ChatStatement): Long? {
        // A null list injects nothing and yields null, but an empty list still builds and injects
        // an element.
        return if (options != null) {
            val element = QuickOptionsElement(options, statement)
            injectElement(element)
            // The timestamp is read from the element after injectElement has received it.
            element.timestamp
        } else null
    }

    @Deprecated("timestamp -> id")
    fun updateElement(timestamp: Long, statement: ChatElement? = null){}

    fun updateElement(id: String, statement: ChatElement? = null){}

    /**
     * Passing a ChatStatement resolves to this overload and fails to compile, so pass a
     * ChatElement to reach the warning-level form.
     */
    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.updateElement", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun updateElement(timestamp: Long, statement: ChatStatement? = null) {}

    @Deprecated("Should not be used. ChatElementListener is no longer being called from this method", replaceWith = ReplaceWith("BaseChatUIHandler.updateStatus", "com.welrolix.convesationui.structure.handlers"), level = DeprecationLevel.ERROR)
    fun updateStatus(timestamp: Long, status: Int) {}
}
