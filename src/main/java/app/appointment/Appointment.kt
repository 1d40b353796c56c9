/*
 * Holds one bookable slot with its times in milliseconds and sends it through a Parcel field by
 * field in a fixed order. Two slots count as equal by type, id, start and end only, so title,
 * description and image URL never affect equality or hashing.
 */
package app.appointment

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a single appointment slot. Parcelable.
 */
class Appointment(private val type: String?,
                  val id: String?,
                  val startTime: Long,
                  val endTime: Long,
                  val title: String?,
                  val description: String?,
                  val imageUrl: String?) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them: two strings, then two
     * longs, then three strings. Any change to one side must be mirrored in the other.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True if the other slot has the same type, id, start time and end time.
     * @param other Object which needs to be compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Appointment) {
            // Title, description and imageUrl are left out, so two slots that differ only in those
            // still compare equal.
            return (other.type == type)
                    && (other.id == id)
                    && (other.startTime == startTime)
                    && (other.endTime == endTime)
        }
        return false
    }

    /**
     * Hash code over the fields that equals compares.
     */
    override fun hashCode(): Int {
        // Uses the same four fields as equals, combined with the usual 31 multiplier, so equal
        // slots always get equal hash codes. A null type or id counts as 0.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppointmentSlot(type=$type, id=$id, startTime=$startTime, endTime=$endTime, title=$title, description=$description, imageURL=$imageUrl)"
    }

    companion object CREATOR : Parcelable.Creator<Appointment> {
        override fun createFromParcel(parcel: Parcel): Appointment {
            return Appointment(parcel)
        }

        override fun newArray(size: Int): Array<Appointment?> {
            return arrayOfNulls(size)
        }
    }
}
