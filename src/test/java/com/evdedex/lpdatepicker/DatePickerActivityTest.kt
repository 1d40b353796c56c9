/*
 * Checks the date picker activity's two exits under Robolectric: choosing a range and confirming
 * returns RESULT_OK with start and end as epoch seconds at local midnight, while back returns
 * RESULT_CANCELED. launch opens it on a DateRange reaching from 40 days before to 60 days after
 * now, and cell finds a clickable day in the shown month.
 */
package com.evdedex.lpdatepicker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.daterange.DateRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DatePickerActivityTest {
    /**
     * One day in milliseconds: 24 times 3600 times 1000 is 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    private fun launch(): DatePickerActivity {
        val now = System.currentTimeMillis()
        val intent = Intent(RuntimeEnvironment.getApplication(), DatePickerActivity::class.java)
            .putExtra("CALENDAR_INIT_INFO", DateRange("range", "Travel dates", now - 40 * day, now + 60 * day, "dd/MM/yyyy"))
        return Robolectric.buildActivity(DatePickerActivity::class.java, intent).setup().get()
    }

    /** The enabled cell showing [dayOfMonth] in the calendar's shown month. */
    private fun cell(group: ViewGroup, dayOfMonth: Int): View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is TextView && child.isEnabled && child.text == dayOfMonth.toString()) return child
            if (child is ViewGroup) cell(child, dayOfMonth)?.let { return it }
        }
        return null
    }

    /**
     * Local midnight of [dayOfMonth] in the current month, in epoch seconds, the value the picker
     * is expected to return for that day.
     */
    private fun midnightSeconds(dayOfMonth: Int) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, dayOfMonth); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000

    @Test
    fun chosenRangeIsReturnedInSeconds() {
        val activity = launch()
        val calendar = activity.findViewById<ViewGroup>(R.id.calendarView)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Clicking day 1 and then today picks a range from the first of the month to today; on the
        // first of the month both clicks hit the same cell and both expected values are the same
        // midnight.
        cell(calendar, 1)!!.performClick()
        cell(calendar, today)!!.performClick()
        activity.findViewById<View>(R.id.btnConfirm).performClick()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(midnightSeconds(1), result.resultIntent.getLongExtra("RESULT_START_DATE_IN_SECONDS", -1))
        assertEquals(midnightSeconds(today), result.resultIntent.getLongExtra("RESULT_END_DATE_IN_SECONDS", -1))
    }

    @Test
    fun backReturnsCancelled() {
        val activity = launch()
        activity.onBackPressedDispatcher.onBackPressed()
        // Back handling is posted, so the looper is drained before the activity is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
