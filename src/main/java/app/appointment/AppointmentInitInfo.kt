package app.appointment

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import evrevo.EvreVoOperations
import evrevo.AppointmentSlotCallback
import evrevo.R
import logging.Logger
import ui.util.CalendarUtils
import java.util.Calendar
import java.util.Comparator
import org.json.JSONObject

/**
 * This is the holder of all appointment related information. It performs below tasks:
 *
 * 1. Parses JSON to get all appointment activity related information like title, first day of week, slots etc.
 * 2. Provides methods to track the selected appointment slot and notify the same to observers.
 * 3. Implements [Parcelable] contract. It does not store slot selection and operations related info.
 */
class AppointmentInitInfo : Parcelable {

    private val tag = "LPAppointmentInfo"
    private val titleKey = "title"
    private val firstDayKey = "firstDayOfTheWeek"
    private val slotsKey = "slots"
    private val typeKey = "type"
    private val idKey = "id"
    private val startKey = "start"
    private val endKey = "end"
    private val descriptionKey = "description"
    private val imageUrlKey = "imageUrl"
    private var createdTime: Long = -1
    private val selectionListeners = HashSet<AppointmentSlotCallback>()
    private var earliestStart: Long = -1
    private var latestStart: Long = -1
    private lateinit var calendarStartTime: Calendar
    private lateinit var calendarEndTime: Calendar
    var operations: EvreVoOperations? = null
        private set

    var selectedSlot: Appointment? = null
        private set

    private var firstDayOfWeek = "mon"
    var title = ""
        private set
    var slotsByDate: MutableMap<String, MutableList<Appointment>> = LinkedHashMap()
        private set
    var weeks: ArrayList<CalendarWeek> = ArrayList()
        private set
    var isImagesMissing = true
        private set
    var isTitlesMissing = true
        private set
    private var context: Context? = null

    /**
     * Initialize AppointmentInitInfo fields with JSON input data.
     *
     * @param context The context
     * @param appointmentListJSON JSON Input
     * @param evreVoOperations Appointment scheduler opearations
     */
    constructor(context: Context, appointmentListJSON: JSONObject,
                evreVoOperations: EvreVoOperations) {
        // Any parse failure, such as a missing slots array or start field, is logged and rethrown
        // as IllegalArgumentException.
        try {
            this.context = context
            operations = evreVoOperations
            // This is the reference time for dropping past slots and for clamping the first
            // calendar day.
            createdTime = System.currentTimeMillis()
            val slots = appointmentListJSON.getJSONArray(slotsKey)

            Logger.info(tag, "Total appointment slots received: ${slots.length()}")

            val n = slots.length()

            for (i in 0 until n) {
                val jsonObject = slots.getJSONObject(i)

                val type = if (jsonObject.has(typeKey)) jsonObject.getString(typeKey) else ""
                val id = if (jsonObject.has(idKey)) jsonObject.getString(idKey) else ""
                val start = if (jsonObject.has(startKey)) {
                    // JSON times are in seconds and stored times in millis. Example: 1234 becomes
                    // 1234000.
                    1000 * jsonObject.getLong(startKey)
                } else {
                    throw IllegalArgumentException("Missing start time of an appointment. Id: $id")
                }

                // Past slots are skipped entirely. They are neither stored nor counted in
                // earliestStart or latestStart.
                if (start < createdTime) {
                    Logger.warning(tag, "Found appointment start time in the past. Do not add it in the list. Id: $id")
                    continue
                }

                // A missing end is stored as 0.
                val end = if (jsonObject.has(endKey)) 1000 * jsonObject.getLong(endKey) else 0L
                val title = if (jsonObject.has(titleKey)) jsonObject.getString(titleKey) else ""
                val description = if (jsonObject.has(descriptionKey)) jsonObject.getString(descriptionKey) else ""
                val imageUrl = if (jsonObject.has(imageUrlKey)) jsonObject.getString(imageUrlKey) else ""

                // Cleared once any kept slot has a non-empty title or description. It is never set
                // back to true.
                if (isTitlesMissing && title.isNotEmpty() || description.isNotEmpty())
                    isTitlesMissing = false

                // Cleared once any kept slot has a non-empty imageUrl.
                if (isImagesMissing && imageUrl.isNotEmpty())
                    isImagesMissing = false

                val startTime = CalendarUtils.calendarFromMillis(start)
                val dateFormat = context.resources.getString(R.string.lp_appointment_available_date_format)
                val eventKey = CalendarUtils.formatDate(startTime, dateFormat, context)
                // The key is the start time formatted with the date format, so slots sharing that
                // text share one list. LinkedHashMap keeps keys in first-seen JSON order, not time
                // order.
                val slotList = slotsByDate.getOrPut(eventKey) { ArrayList() }
                slotList.add(Appointment(type, id, start, end, title, description, imageUrl))
                trackStartTime(start)
            }

            // Sort the time slots on each day by their start times.
            for ((_, value) in slotsByDate) {
                // Sorting happens only within one key. Key order is not changed.
                if (value.size > 1) {
                    value.sortWith(SlotStartComparator())
                }
            }

            if (appointmentListJSON.has(titleKey)) {
                title = appointmentListJSON.getString(titleKey)
            }

            if (appointmentListJSON.has(firstDayKey)) {
                firstDayOfWeek = appointmentListJSON.getString(firstDayKey)
            }

            // The same test as buildWeeks: only "mon" (also the default) gives Monday, 1.
            if (firstDayOfWeek == "mon") {
                CalendarUtils.firstDayOfWeek = 1
            } else {
                CalendarUtils.firstDayOfWeek = 0
            }
            Logger.info(tag, "First day of week is $firstDayOfWeek")

            // If no future slot was parsed, both values stay -1. The start is then clamped to
            // createdTime and the end becomes -1 millis.
            setCalendarRange(earliestStart, latestStart)

            // This runs last because buildWeeks takes the complete slotsByDate and the first day
            // of week set above.
            setVisibleWeeks(context, calendarStartTime, calendarEndTime)
        } catch (e: Exception) {
            Logger.error(tag, "LPAppointmentInfo(): Failed to parse appointment data. $e")
            throw IllegalArgumentException(e)
        }
    }

    /**
     *
     * Parcel specific constructor.
     */
    private constructor(parcel: Parcel) {
        // The order of reading should be exactly the same as the order of writing.
        title = parcel.readString() ?: ""
        firstDayOfWeek = parcel.readString() ?: ""
        parcel.readList(weeks, CalendarWeek::class.java.classLoader)
        // An instance built this way has no context, no listeners, no selection and no operations.
        slotsByDate = readSlotsByDate(parcel)
        // We are not retaining booking and operations values.
    }

    fun clearSelection() {
        selectedSlot = null
    }

    private fun readSlotsByDate(parcel: Parcel): MutableMap<String, MutableList<Appointment>> {
        val size = parcel.readInt()
        val map = LinkedHashMap<String, MutableList<Appointment>>()
        // The loop runs zero times when size is 0 or negative.
        for (i in 1..size) {
            // toString() turns a null key into the text "null".
            val key = parcel.readString().toString()
            val booking = ArrayList<Appointment>()
            parcel.readList(booking, Appointment::class.java.classLoader)
            map[key] = booking
        }
        return map
    }

    /**
     * Used for calculating first week on the calendar.
     * @param startTime Start time (epoch) of an appointment.
     */
    private fun trackStartTime(startTime: Long) {
        // -1 marks that no start has been seen yet.
        if (earliestStart == -1L) {
            earliestStart = startTime
        } else {
            if (startTime < earliestStart) {
                earliestStart = startTime
            }
        }
        // latestStart needs no such check, because any real start exceeds -1.
        if (startTime > latestStart) {
            latestStart = startTime
        }
    }

    /**
     * Using start and end times `Calendar` objects are initialized.
     */
    private fun setCalendarRange(start: Long, end: Long) {
        // start can not be before the created time.
        val appointmentStartTime = if (start > createdTime) start else createdTime
        calendarStartTime = CalendarUtils.calendarFromMillis(appointmentStartTime)
        calendarEndTime = CalendarUtils.calendarFromMillis(end)
    }

    /**
     * Set visible weeks for calendar picker.
     *
     * @param startDate start date of the calendar picker
     * @param endDate end date of the calendar picker
     */
    private fun setVisibleWeeks(context: Context, startDate: Calendar, endDate: Calendar) {
        Logger.debug(tag, "setVisibleWeeks: Calculating weeks to show")

        weeks = CalendarUtils.buildWeeks(context, startDate, endDate, firstDayOfWeek, slotsByDate)

        Logger.debug(tag, "setVisibleWeeks: Total visible weeks to display: ${weeks.size}")
    }

    /**
     * Updates the selected slot.
     * @param slot the new slot that needs to be selected.
     */
    fun selectSlot(slot: Appointment) {
        Logger.debug(tag, "notifyAppointmentSelected: $slot")
        // Set before notifying, so a listener reading selectedSlot sees the new slot.
        selectedSlot = slot
        for (selectionListener in selectionListeners) {
            selectionListener.onSlot(slot)
        }
    }

    fun addSelectionListener(subscription: AppointmentSlotCallback) {
        // A HashSet, so adding the same listener twice keeps one entry.
        synchronized(this) { selectionListeners.add(subscription) }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // The order of reading should be exactly the same as the order of writing.
        dest?.writeString(title)
        dest?.writeString(firstDayOfWeek)
        // Written in the order the parcel constructor reads: title, first day, weeks, then
        // slotsByDate.
        dest?.writeList(weeks)
        dest?.writeInt(slotsByDate.size)
        slotsByDate.forEach { (key, slots) -> dest?.writeString(key); dest?.writeList(slots) }
        // We are not retaining booking and operations values.
    }

    fun removeSelectionListener(subscription: AppointmentSlotCallback): Boolean {
        // Returns false when the listener was not registered.
        synchronized(this) { return selectionListeners.remove(subscription) }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Custom comparator for comparing two appointment slots by their start times. This allows us
     * to sort appointments in ascending order.
     */
    class SlotStartComparator : Comparator<Appointment> {
        override fun compare(slotOne: Appointment, slotTwo: Appointment): Int {
            // sortWith is stable, so slots with equal start times keep their parsed order.
            return compareValues(slotOne.startTime, slotTwo.startTime)
        }
    }

    /**
     * Creator for this class.
     */
    companion object CREATOR : Parcelable.Creator<AppointmentInitInfo> {
        override fun createFromParcel(parcel: Parcel): AppointmentInitInfo {
            return AppointmentInitInfo(parcel)
        }

        override fun newArray(size: Int): Array<AppointmentInitInfo?> {
            return arrayOfNulls(size)
        }
    }
}
