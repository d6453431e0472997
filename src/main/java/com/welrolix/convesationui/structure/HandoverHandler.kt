/*
 * A base for handover chat handlers that reports live chat, uses the HandoverScope statement scope
 * and treats every feature name as enabled.
 */
package com.welrolix.convesationui.structure

import android.content.Context
import com.welrolix.convesationui.structure.handlers.BaseChatUIHandler
import com.welrolix.sdkcore.model.StatementScope

abstract class HandoverHandler(context: Context): BaseChatUIHandler(context) {

    override val isLiveChat: Boolean get() = true

    override val scope: StatementScope
        get() = StatementScope.HandoverScope

    override fun isEnabled(featureName: String): Boolean = true

}
