/*
 * Marks view holders that carry a mutable, nullable UIElementController reference.
 */
package com.welrolix.convesationui.views.carousel

import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.utils.ViewHolder

internal interface ElementControlledViewHolder : ViewHolder {
    var elementController: UIElementController?
}
