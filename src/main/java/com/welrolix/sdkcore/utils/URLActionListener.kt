/*
 * Lets a caller replace a link's default click handling with a callback that receives the URL.
 */
package com.welrolix.sdkcore.utils

interface URLActionListener {
    var onURLClicked: ((url: String) -> Unit)?
}
