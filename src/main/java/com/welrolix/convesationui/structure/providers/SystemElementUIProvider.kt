/*
 * Describes system message layouts and builds their view holders. SystemFactory gives a regular
 * and a removable layout, both naming message_textview as the text view. Defaults only forwards to
 * these, so a subclass can override either. internal_getSystemViewHolder wraps a view and its
 * controller in a SystemMessageViewHolder.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.view.View
import com.welrolix.convesationui.R
import com.welrolix.convesationui.viewholder.SystemMessageViewHolder
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController

class SystemElementUIProvider(context: Context): UIProvider<SystemElementUIProvider.SystemFactory, SystemElementAdapter, Unit>() {

    override var overrideFactory: SystemFactory = SystemFactory.Defaults()

    interface SystemFactory : UIInfoFactory {
        override fun info() = ViewInfo(R.layout.system_message_regular, R.id.message_textview)

        fun removableSystemInfo() =
            ViewInfo(R.layout.system_message_removable, R.id.message_textview)

        open class Defaults : SystemFactory {
            override fun info() = super.info()

            override fun removableSystemInfo() = super.removableSystemInfo()
        }

    }

    fun internal_getSystemViewHolder(view: View, controller: UIElementController): ChatElementViewHolder {
        return SystemMessageViewHolder(view, controller)
    }
}
