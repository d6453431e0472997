/*
 * A system chat element that is both removable and sticky. It is built from removal notification
 * strings plus content, scope and timestamp, or from a ChatStatement, and it reports one list: the
 * removable element's notifications followed by its sticky ones.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.RemovableSystemStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

class StickySystemElement(removalNotifications: ArrayList<String>,
                          content: String,
                          scope: StatementScope,
                          timestamp: Long = SystemUtil.generateTimestamp()) : RemovableSystemElement(removalNotifications, content, scope, timestamp), StickyElement {

    /**
     * Copies text, scope and timestamp from the statement, so the timestamp default is never used
     * on this path.
     */
    internal constructor(notifications: ArrayList<String>, statement: ChatStatement) : this(notifications, statement.text, statement.scope, statement.timestamp)

    override fun getStickyNotifications(): List<String> {
        return super<StickyElement>.getStickyNotifications()
    }

    override fun notifications(): ArrayList<String> {
        // The parent's list is copied first, so appending the sticky notifications leaves it
        // unchanged; duplicates are kept in order.
        return ArrayList(super.notifications()).apply { addAll(getStickyNotifications()) }
    }
}
