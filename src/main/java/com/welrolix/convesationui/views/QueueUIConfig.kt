package com.welrolix.convesationui.views

/**
 * Queue strip settings; cancel starts enabled unless switched off.
 */
class QueueUIConfig {
    /**
     * Whether to show cancel button or not
     */
    var enableCancel = true
}
