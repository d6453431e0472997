package com.welrolix.convesationui.views.carousel

/**
 * Told when a carousel item's image, which has a target link, is clicked.
 */
interface ItemListener {
    fun onImageClicked(url: String)
}
