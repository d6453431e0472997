/*
 * Contract for receivers of Notification objects, which list the notification names they handle;
 * the list is empty by default.
 */
package com.welrolix.sdkcore.utils

interface Notifiable {
    fun onNotify(notification: Notification, dispatcher: DispatchContinuation)
    fun notifications(): ArrayList<String> = arrayListOf()
}
