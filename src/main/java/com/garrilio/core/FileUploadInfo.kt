package com.garrilio.core

import android.graphics.drawable.Drawable

class FileUploadInfo constructor() {

    /**
     * Type of the upload.
     */
    @Deprecated("ignored")
    var type = "DEFAULT"

    /**
     * Name of uploading file.
     * Note: when set by [filePath] along with the file path, the name will be parsed from it if the name is not set earlier.
     * Unless, set before the file path, this value may be replaced with a parsed value.
     */
    var name = ""
        set(value) {
            field = value
        }


    /**
     * Uploading file inner content data as byte array. Alternative to file value, please specify either file or content, not both.
     */
    @Transient
    var content: ByteArray? = null
        set(value) {
            field = value
            // Null leaves the earlier size as is; otherwise size is the byte count, e.g. 1024
            // bytes gives 1024.
            value?.let { size = value.size }
        }

    /**
     * Uploading file path as String. Alternative to content value, please specify either file or content, not both.
     * Note: when set along with the file name, the name will be parsed from it path if the file name is not set.
     */
    var filePath: String? = null
        set(value) {

            field = value
            // An earlier name wins; otherwise the last path segment, e.g. "/sdcard/a.png" gives
            // "a.png", or a timestamped name for null.
            if (name.isEmpty()) {
                name = value?.substringAfterLast("/") ?: "file_${System.currentTimeMillis()}"
            }
        }

    /*Optional object reflecting loaded icon */
    @Transient
    private var icon: Drawable? = null

    /**
    * Uploading file (inner) [Object] . Managed by Uploader implementation.
    */
    @Transient
    private var extra: Any? = null

    fun internal_extra(extra : Any?){
        this.extra = extra;
    }

    fun internal_extra():Any? = extra

    /**
     * File size.
     */
    var size = 0
        /**
         * In this class only content updates it, so a file path alone leaves 0.
         */
        internal set

    /**
     * Uploaded file URL response.
     */
    internal var uploadUrl: String? = null

    override fun toString(): String {
        // Content bytes are left out of the text.
        return "name:$name, size:$size, uploadUrl:$uploadUrl, filePath:$filePath"
    }

    /**
     * Same as setting content, so size comes from bytes; name stays empty.
     */
    constructor(bytes: ByteArray) : this() {
        content = bytes
    }
}
