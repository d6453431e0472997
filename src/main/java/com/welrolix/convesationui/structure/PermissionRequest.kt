/*
 * An open, mutable holder that pairs a permission string with a request code.
 */
package com.welrolix.convesationui.structure

open class PermissionRequest(var permission: String = "", var requestCode: Int = 0)
