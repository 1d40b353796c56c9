package com.evdedex.lpdatepicker

import java.util.Calendar

/**
 * Told when the calendar's first date is picked, and when the range is complete (for a single
 * date, start and end are the same day).
 */
interface RangeSelectListener {
    fun onDateRangeSelected(startDate: Calendar, endDate: Calendar)
    fun onStartDateSelected(startDate: Calendar)
}
