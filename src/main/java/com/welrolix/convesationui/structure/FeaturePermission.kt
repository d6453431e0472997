/*
 * A permission request tied to a feature key, whose default enabled state is looked up once at
 * construction.
 */
package com.welrolix.convesationui.structure

class FeaturePermission(
    val key: String,
    permission: String = "",
    requestCode: Int = 0,
):
    PermissionRequest(permission, requestCode) {

    val defaultVal: Boolean = UiConfigurations.FeaturesDefaults.isEnabled(key)
}
