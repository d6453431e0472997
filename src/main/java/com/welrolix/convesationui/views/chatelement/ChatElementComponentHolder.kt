/*
 * Describes a chat element view that can be aligned and given margins. The quick-options and
 * controller hooks have default bodies, so implementers may skip them.
 */
package com.welrolix.convesationui.views.chatelement

import com.welrolix.convesationui.adapter.QuickOptionsAdapter
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.ViewHolder

interface ChatElementComponentHolder: ViewHolder {

    fun setComponentAlignment(@ChatElementAlignment alignment: Int)
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)

    /**
     * By default no adapter is used and null is returned.
     */
    fun setQuickOptionsAdapter(adapter: QuickOptionsAdapter): Any? { return null }
    fun setElementController(elementController: UIElementController?){}

}
