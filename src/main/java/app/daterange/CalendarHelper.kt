/*
 * Formats Calendar values and builds picker labels, such as weekday initials, month names and year
 * lists, in the locale of the given Context's configuration. Every formatter is built per call
 * from getLocale, so labels follow the current configuration. getMonthNamesInRange narrows
 * getMonthNames by comparing the years of a minimum, maximum and current date.
 */
package app.daterange

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object CalendarHelper {
    fun toCalendar(date: Long): Calendar {
        return Calendar.getInstance().apply {
            timeInMillis = date
        }
    }

    fun formatDate(calendar: Calendar, format: String, context: Context): String {
        val simpleDateFormat = SimpleDateFormat(format, getLocale(context))

        return simpleDateFormat.format(calendar.time)
    }

    fun formatWeekday(calendar: Calendar, context: Context): String {
        val weekdayFormat = SimpleDateFormat("EEEE", getLocale(context))
        return weekdayFormat.format(calendar.time)
    }

    fun getWeekdayNames(context: Context): List<String> {
        val names = mutableListOf<String>()
        // Five E letters give the narrow weekday form, and the list always starts on Sunday
        // whatever the locale's first day of the week.
        val weekdayFormat = SimpleDateFormat("EEEEE", getLocale(context))
        val days = arrayOf(Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY)
        val calendar = Calendar.getInstance()
        for(day in days) {
            // Only the weekday name is read, so moving within the current week is enough.
            calendar.set(Calendar.DAY_OF_WEEK, day)
            val name = weekdayFormat.format(calendar.time)
            names.add(name)
        }
        return names
    }

    fun getLocale(context: Context): Locale {
        // From API 24 the first entry of the locale list is used; older versions expose a single
        // locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }

    fun getMonthNames(context: Context): List<String> {
        val monthNames = mutableListOf<String>()

        val cal = Calendar.getInstance()
        // The day of month is kept, but Calendar.add clamps it to the next month's length (Jan 31
        // becomes Feb 28), so the loop still yields January through December.
        cal.set(Calendar.MONTH, Calendar.JANUARY)

        for (i in 0..11) {
            monthNames.add(formatMonth(cal, context))
            cal.add(Calendar.MONTH, 1)
        }

        return monthNames
    }

    /**
     * Same year gives min month to max month; otherwise the current year decides: min month to
     * December, January to max month, or all twelve. Example: min Oct 2024, max Feb 2025, current
     * 2024 gives Oct, Nov, Dec. A min month after the max month in one year gives an empty list.
     */
    fun getMonthNamesInRange(minDate: Calendar, maxDate: Calendar, currentDate: Calendar, context: Context): List<String> {
        val relevantMonths = mutableListOf<Int>()

        if (minDate.get(Calendar.YEAR) == maxDate.get(Calendar.YEAR)) {
            for (i in minDate.get(Calendar.MONTH)..maxDate.get(Calendar.MONTH)){
                relevantMonths.add(i)
            }
        } else {
            if(minDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
                for(i in minDate.get(Calendar.MONTH)..11) {
                    relevantMonths.add(i)
                }
            } else {
                if(maxDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
                    for(i in 0..maxDate.get(Calendar.MONTH)) {
                        relevantMonths.add(i)
                    }
                } else {
                    return getMonthNames(context)
                }
            }
        }

        val monthNamesInRange = mutableListOf<String>()

        val monthNames = getMonthNames(context)

        for (i in relevantMonths) {
            monthNamesInRange.add(monthNames[i])
        }

        return monthNamesInRange
    }

    fun formatMonth(calendar: Calendar, context: Context): String {
        val monthFormat = SimpleDateFormat("MMMM", getLocale(context))
        return monthFormat.format(calendar.time)
    }

    fun getYearRange(minDate: Calendar, maxDate: Calendar): List<Int> {
        val years = mutableListOf<Int>()

        // Inclusive at both ends, so 2022 and 2024 give [2022, 2023, 2024]; the list is empty when
        // the min year is later.
        for (i in minDate.get(Calendar.YEAR)..maxDate.get(Calendar.YEAR)) {
            years.add(i)
        }

        return years
    }
}
