package com.welrolix.convesationui.structure.elements

/**
 * Marks an Int as one of the ChatElement type codes used for elements created in the chat.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ElementType {
    companion object {
        const val PERSON = ChatElement.OutgoingElement
        const val BOT = ChatElement.IncomingElement
        const val SYSTEM = ChatElement.SystemMessageElement
        const val QUICK_OPTIONS = ChatElement.QuickOptionsElement
        const val REMOVABLE_SYSTEM = ChatElement.RemovableSystemMessageElement
    }
}
