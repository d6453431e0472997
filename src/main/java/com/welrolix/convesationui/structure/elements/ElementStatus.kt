package com.welrolix.convesationui.structure.elements

/**
 * Marks an Int as an element status (see com.welrolix.sdkcore.model status values).
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ElementStatus {
    companion object {
        const val UNKNOWN = -1
    }
}
