/*
 * Date helpers for an appointment calendar: locale-aware formatting, same-day and same-month
 * checks, weekday labels, and buildWeeks, which splits a date range into whole weeks of
 * CalendarDay entries. Every formatter uses the locale from getLocale. buildWeeks looks up each
 * day in the appointment map by formatting it with a string resource, so the map's keys must use
 * that same format.
 */
package ui.util

import android.content.Context
import android.os.Build
import app.appointment.Appointment
import app.appointment.CalendarDay
import app.appointment.CalendarWeek
import evrevo.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

object CalendarUtils {

    /**
     * True when the day, formatted with lp_appointment_available_date_format, is a key in the map;
     * the lists themselves aren't inspected.
     */
    private fun hasAppointments(context: Context, calendar: Calendar, appointments: Map<String, List<Appointment>>): Boolean {
        val key = SimpleDateFormat(
            context.getResources().getString(R.string.lp_appointment_available_date_format),
            getLocale(context)
        ).format(calendar.time)
        return appointments.containsKey(key)
    }

    var firstDayOfWeek: Int = 1 // default to sunday

    fun calendarFromMillis(
        currentTimeInMillis: Long
    ): Calendar {
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = currentTimeInMillis
        return startCal
    }

    fun formatDate(
        calendar: Calendar,
        format: String,
        context: Context
    ): String {
        return SimpleDateFormat(format, getLocale(context)).format(calendar.time)
    }

    fun weekdayNames(context: Context): List<String> {
        val names = mutableListOf<String>()
        val dayInitialFormat = SimpleDateFormat("EEEEE", getLocale(context))
        // Calendar day numbers 1 to 7 run Sunday to Saturday, so the labels are always
        // Sunday-first, whatever first day buildWeeks uses.
        val weeks = arrayOf(1, 2, 3, 4, 5, 6, 7)
        val calendar = Calendar.getInstance()

        for (i in 0 until weeks.size) {
            // Setting DAY_OF_WEEK moves the calendar within its current week.
            calendar[Calendar.DAY_OF_WEEK] = weeks[i]
            names.add(
                dayInitialFormat.format(calendar.time))
        }
        return names
    }

    /**
     * Mutates and returns the same calendar, so callers pass a clone.
     */
    private fun clearTime(cal: Calendar): Calendar {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal
    }

    fun getLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and later report a locale list, whose first entry is the primary locale.
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }
    }

    fun isSameDay(one: Calendar, second: Calendar): Boolean {
        // DATE is compared only after year and month match, so the same day number in another
        // month gives false.
        return (isSameMonth(one, second)
                && one[Calendar.DATE] == second[Calendar.DATE])
    }

    /**
     * Given 2 calendars, checks to see if the dates are in the same month
     */
    fun isSameMonth(
        one: Calendar,
        second: Calendar
    ): Boolean {
        return (one[Calendar.YEAR] == second[Calendar.YEAR]
                && one[Calendar.MONTH] == second[Calendar.MONTH])
    }

    fun formatDateLowerCase(long : Long, format: String, context: Context) : String {
        return SimpleDateFormat(
            format,
            getLocale(context)
        ).format(long).lowercase(
            getLocale(context)
        )
    }

    /**
     * Builds days from the chosen first weekday on or before startDate through endDate, padding
     * the last week up to the next first weekday with days flagged false.
     */
    fun buildWeeks(
        context: Context,
        startDate: Calendar,
        endDate: Calendar,
        firstDayOfTheWeek: String,
        visibleAppointmentDays : Map<String, List<Appointment>>
    ): ArrayList<CalendarWeek> {
        // Only the exact string "mon" selects Monday; any other value means Sunday.
        val dayOfWeek = if (firstDayOfTheWeek == "mon") {
            Calendar.MONDAY
        } else {
            Calendar.SUNDAY
        }

        var startDateWorking = startDate.clone() as Calendar
        // Walks back to the nearest first weekday; e.g. a Wednesday start with "mon" steps back
        // two days to Monday.
        while(startDateWorking[Calendar.DAY_OF_WEEK] != dayOfWeek){
            startDateWorking.add(Calendar.DATE, -1)
        }

        // clone so the working calendars below don't modify startDate
        startDateWorking = startDateWorking.clone() as Calendar
        var currentBuildingCalendar = startDateWorking.clone() as Calendar
        // Day cells start at midnight, while currentBuildingCalendar keeps startDate's time of
        // day.
        var buildingStartDate = clearTime(startDateWorking.clone() as Calendar)

        val weeks: ArrayList<CalendarWeek> = arrayListOf()

        // If the walked-back start is already after endDate, no weeks are built and the list is
        // empty.
        while (!currentBuildingCalendar.after(endDate)) {
            val appointments: ArrayList<CalendarDay> = ArrayList()
            for(day in 0..6){

                val cal = buildingStartDate.clone() as Calendar
                // The flag records whether the day has appointments, not whether it is today.
                val isToday = hasAppointments(context, cal, visibleAppointmentDays)
                val calendarDay = CalendarDay(
                    cal,
                    isToday
                )
                appointments.add(calendarDay)
                buildingStartDate.add(Calendar.DATE, 1)
                // E.g. with Monday-first weeks and endDate on a Friday, the day after Friday is
                // Saturday, so Saturday and Sunday are padded and the loop stops at Monday; an
                // endDate on Sunday pads nothing.
                if (buildingStartDate.after(endDate)) {
                    val nextDayToBuild = buildingStartDate

                    // we hit the end date, fill our weeks with "empty" day data until the end of the week
                    while (nextDayToBuild.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                        val cal = nextDayToBuild.clone() as Calendar
                        val calendarDay = CalendarDay(
                            cal,
                            false
                        )
                        appointments.add(calendarDay)
                        nextDayToBuild.add(Calendar.DATE, 1)
                    }
                    val currentWeek = CalendarWeek(appointments)
                    weeks.add(currentWeek)
                    return weeks
                }
            }
            val currentWeek = CalendarWeek(appointments)
            weeks.add(currentWeek)
            // The next week starts at midnight after this week's last day, and the outer check
            // ends the loop if that is past endDate.
            currentBuildingCalendar = buildingStartDate.clone() as Calendar
        }
        return weeks
    }

}
