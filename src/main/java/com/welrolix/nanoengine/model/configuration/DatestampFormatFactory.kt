package com.welrolix.nanoengine.model.configuration

/**
 * Formats the datestamp shown above a day's messages.
 */
interface DatestampFormatFactory {
    fun formatDate(datestamp: Long): String
}
