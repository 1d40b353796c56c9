package com.evdedex.lpdatepicker

import java.util.Calendar

/**
 * Told when the user pages the calendar to another month; the calendar is that month's first day.
 */
interface PageChangeListener {
    fun onPageChanged(calendar: Calendar)
}
