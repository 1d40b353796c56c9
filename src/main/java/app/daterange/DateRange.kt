/*
 * Immutable, parcelable description of a date selection: a type, a title, bounds in epoch
 * milliseconds and a format pattern. The public constructor normalizes its inputs, while parcel
 * round trips go through the private primary constructor, so no adjustment is applied twice.
 */
package app.daterange

import android.os.Parcel
import android.os.Parcelable

class DateRange private constructor(
        val type: DateRangeType,
        val title: String,
        val start: Long,
        val end: Long,
        val dateFormat: String
) : Parcelable {

    // 150 years in milliseconds, added to the start when the end precedes it
    private val defaultSpan = DEFAULT_SPAN


    /**
     * Only the exact string "range" selects RANGE; any other value gives SINGLE. Equal start and
     * end are kept as given.
     */
    constructor(type: String, title: String, start: Long, end: Long, dateFormat: String)
    : this(if (type == "range") DateRangeType.RANGE else DateRangeType.SINGLE, title, start, if (start > end) {
        start + DEFAULT_SPAN
    } else {
        end
    }, dateFormat)

    /**
     * Reads fields in the order writeToParcel writes them; a null title becomes empty, while a
     * null date format throws.
     */
    private constructor(parcel: Parcel) : this(
            DateRangeType.values()[parcel.readInt()],
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type.ordinal)
        parcel.writeString(title)
        parcel.writeLong(start)
        parcel.writeLong(end)
        parcel.writeString(dateFormat)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DateRange> {
        private const val DEFAULT_SPAN = 4730400000000L

        override fun createFromParcel(parcel: Parcel): DateRange {
            return DateRange(parcel)
        }

        override fun newArray(size: Int): Array<DateRange?> {
            return arrayOfNulls(size)
        }
    }
}
