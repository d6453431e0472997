/*
 * Formats millisecond timestamps as dates with SimpleDateFormat in the default locale.
 */
package com.welrolix.nanoengine.model.configuration

import java.text.SimpleDateFormat
import java.util.Locale

// EEE, d MMM, yyyy
open class SimpleDatestampFormatFactory : DatestampFormatFactory {
    
    protected var dateFormatPattern: String = "EEE, d MMM, yyyy"
        set(value) {
            field = value
            datestampDateFormat = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
        }
    
    protected var datestampDateFormat = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
    
    override fun formatDate(datestamp: Long): String = datestampDateFormat.format(datestamp)
}
