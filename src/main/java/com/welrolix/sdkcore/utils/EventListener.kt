package com.welrolix.sdkcore.utils

/**
 * handleEvent has an empty default, so implementers override it only when needed.
 */
interface EventListener {
    /**
     * @param name used for further narrowing the events, so can further narrow to
     * start/finish or various other specific event 'phases'
     * @param event the event that has occurred
     */
    fun handleEvent(name: String, event: Event){}
}
