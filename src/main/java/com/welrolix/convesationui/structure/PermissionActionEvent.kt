/*
 * An action request event named featurePermissionRequest that carries a FeaturePermission and an
 * optional Boolean result callback.
 */
package com.welrolix.convesationui.structure

import com.garrilio.core.ActionRequestEvent

class PermissionActionEvent(featurePermission: FeaturePermission, callback: ((Boolean) -> Unit)? = null)
    : ActionRequestEvent<FeaturePermission, Boolean>("featurePermissionRequest", featurePermission, callback)
