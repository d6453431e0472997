package com.welrolix.convesationui.bold.ui

/**
 * A screen that shows a live-chat form and submits it.
 */
interface FormPresenter {
    fun build()
    fun submit()
}
