/*
 * Upload element model that defaults to file type "DEFAULT" and size zero.
 */
package com.welrolix.convesationui.structure.elements

interface UploadElementModel: ElementModel {
    val elemFileType: String?
        get() = "DEFAULT"

    val elemSize: Int
        get() = 0
}
