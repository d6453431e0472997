/*
 * Turns a timestamp into a relative label: today, yesterday, or the weekday name for stamps two to
 * seven days away, each read from string resources through the optional context. Any other day
 * count goes to the parent formatter.
 */
package com.welrolix.convesationui.structure

import android.content.Context
import com.welrolix.convesationui.R
import com.welrolix.nanoengine.model.configuration.SimpleDatestampFormatFactory
import com.welrolix.sdkcore.utils.getDaysBetween
import com.welrolix.sdkcore.utils.getStringResource
import java.util.Calendar

class FriendlyDatestampFormatFactory(var context: Context? = null): SimpleDatestampFormatFactory() {
    override fun formatDate(datestamp: Long): String {
        val todayDate = Calendar.getInstance()
        val datestampDate = Calendar.getInstance().apply { timeInMillis = datestamp }
        // The day count picks the branch below. A count of 3 gives the weekday name of the stamp,
        // and a count of 8 gives the parent format.
        val daysBetween = getDaysBetween(todayDate.timeInMillis , datestampDate.timeInMillis)

        return when {
            daysBetween <= 7L ->  {
                when (daysBetween) {
                    0L -> getDateString(R.string.datestamp_today)
                    1L -> getDateString(R.string.datestamp_yesterday)
                    in 2L..7L -> getDateString(getDayOfWeek(datestampDate[Calendar.DAY_OF_WEEK]))
                    else -> super.formatDate(datestamp)
                }
            }
            else -> super.formatDate(datestamp)
        }
    }

    private fun getDayOfWeek(dayOfWeek: Int): Int? {
        return when (dayOfWeek) {
            Calendar.SUNDAY -> R.string.datestamp_sunday
            Calendar.MONDAY -> R.string.datestamp_monday
            Calendar.TUESDAY -> R.string.datestamp_tuesday
            Calendar.WEDNESDAY -> R.string.datestamp_wednesday
            Calendar.THURSDAY -> R.string.datestamp_thursday
            Calendar.FRIDAY -> R.string.datestamp_friday
            Calendar.SATURDAY -> R.string.datestamp_saturday
            else -> null
        }
    }

    /**
     * Returns an empty string when the resource id is null or no context is set, so the label
     * comes out blank instead of using the parent format.
     */
    private fun getDateString(resourceId: Int?) = resourceId?.let { context?.getString(it) } ?:""

}
