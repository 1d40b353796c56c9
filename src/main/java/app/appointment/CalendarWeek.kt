/*
 * Wraps a list of CalendarDay entries as one calendar week that can go through a Parcel and is
 * compared by its days in order.
 */
package app.appointment

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a calendar week. Follows the contract of [Parcelable] interface.
 */
class CalendarWeek(val days: ArrayList<CalendarDay>) : Parcelable {

    /**
     * Fills a new list from the parcel using CalendarDay's class loader, mirroring the single
     * writeList call in writeToParcel.
     */
    constructor(parcel: Parcel) : this(ArrayList<CalendarDay>().apply { parcel.readList(this, CalendarDay::class.java.classLoader) })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(days)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarWeek) return false

        // List equality compares days pairwise in order, so the same days in another order form a
        // different week.
        if (days != other.days) return false

        return true
    }

    override fun hashCode(): Int {
        return days.hashCode()
    }

    override fun toString(): String {
        return "Week(days=$days)"
    }

    companion object CREATOR : Parcelable.Creator<CalendarWeek> {
        override fun createFromParcel(parcel: Parcel): CalendarWeek {
            return CalendarWeek(parcel)
        }

        override fun newArray(size: Int): Array<CalendarWeek?> {
            return arrayOfNulls(size)
        }
    }
}
