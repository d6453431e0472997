/*
 * Checks how FriendlyDatestampFormatFactory names a timestamp by how far back it is: today and
 * yesterday as words, seven days back as the weekday name, eight days back in a fixed date
 * pattern, and an empty string when there is no context.
 */
package com.welrolix.convesationui.structure

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FriendlyDatestampFormatFactoryTest {

    /**
     * Subtracts whole days from the current calendar and keeps the time of day.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }

    @Test
    fun lastWeekIsNamedAndOlderDatesAreFormatted() {
        val factory = FriendlyDatestampFormatFactory(RuntimeEnvironment.getApplication())
        assertEquals("Today", factory.formatDate(daysAgo(0).timeInMillis))
        assertEquals("Yesterday", factory.formatDate(daysAgo(1).timeInMillis))
        val weekAgo = daysAgo(7)
        assertEquals(weekAgo.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH), factory.formatDate(weekAgo.timeInMillis))
        val old = daysAgo(8).timeInMillis
        // Eight days back falls past the named range, so the pattern "EEE, d MMM, yyyy" is used in
        // the default locale.
        assertEquals(SimpleDateFormat("EEE, d MMM, yyyy", Locale.getDefault()).format(old), factory.formatDate(old))
        // without a context the names are empty
        assertEquals("", FriendlyDatestampFormatFactory().formatDate(daysAgo(0).timeInMillis))
    }
}
