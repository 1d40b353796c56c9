/*
 * Pairs a Calendar date with a flag saying whether the day is active, so that the day can pass
 * through a Parcel and be compared by both values.
 */
package app.appointment

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

/**
 * Models a day on the calendar and whether it is an active day. Follows the Parcelable contract.
 */
class CalendarDay(val calendarDay: Calendar, private val activeDay: Boolean) : Parcelable {

    /**
     * The Calendar comes back through readValue, matching writeValue in writeToParcel. The flag is
     * read as one byte, where any nonzero value means active.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Calendar::class.java.classLoader) as Calendar,
            parcel.readByte() != 0.toByte())

    val isActiveDay: Boolean
        get() = activeDay

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(calendarDay)
        parcel.writeByte(if (activeDay) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarDay) return false

        // Days are equal only when both the Calendar and the active flag match, and hashCode mixes
        // the same two values.
        if ((calendarDay != other.calendarDay) || (activeDay != other.activeDay)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = calendarDay.hashCode()
        result = 31 * result + if (activeDay) 1 else 0
        return result
    }

    override fun toString(): String {
        return "Day(calendarDay=$calendarDay, isActiveDay=$activeDay)"
    }

    companion object CREATOR : Parcelable.Creator<CalendarDay> {
        override fun createFromParcel(parcel: Parcel): CalendarDay {
            return CalendarDay(parcel)
        }

        override fun newArray(size: Int): Array<CalendarDay?> {
            return arrayOfNulls(size)
        }
    }
}
