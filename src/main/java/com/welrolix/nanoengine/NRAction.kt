package com.welrolix.nanoengine

/**
 * A client action attached to a bot answer, named by the method found in its "{{method(args)}}"
 * signature, with the user info and button text the host supplied.
 */
class NRAction(val name: String) {
    var text: String = ""
    var userInfo: Map<String, String>? = null
}
