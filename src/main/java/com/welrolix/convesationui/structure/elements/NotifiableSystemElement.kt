package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification

/**
 *
 * A notifiable element is a system element whose life-cycle rely on triggers external to the SDK.
 */
open class NotifiableSystemElement(@ElementType type: Int = ElementType.SYSTEM, statement: ChatStatement)
    : SystemChatElement(type, statement), Notifiable {

    /**
     * Receive the notification if registered, according to the implemented [notifications] method.
     * Use the payload to update element state.
     *
     * @param notification Received notification.
     * @param dispatcher dispatcher used to notify other components (e.g. [dispatcher.unregister(this)])
     */
    override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) = Unit
}
