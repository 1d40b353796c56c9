package app.appointment

import androidx.lifecycle.LiveData
import androidx.lifecycle.b0_2
import androidx.lifecycle.q_2
import evrevo.AppointmentSlotCallback
import logging.Logger

/**
 * Mirrors one AppointmentInitInfo. It takes its title, listens for slot selection, and republishes
 * date and slot state for observers.
 */
class EvreVoViewModel(lpAppointmentInfo: AppointmentInitInfo) : b0_2() {

    private val appointmentInfo: AppointmentInitInfo = lpAppointmentInfo

    private lateinit var selectionListener: AppointmentSlotCallback
    private val tag = "EvreVoViewModel"

    private val titleData = q_2<String>()
    private val headerDateData = q_2<String>()
    private val weekDateData = q_2<String>()
    private val slotSelectedData = q_2<Boolean>()
    private val selectedSlotData = q_2<Appointment>()
    private val slotsData = q_2<List<Appointment>>()

    private var selectedDate = ""

    val slots: LiveData<List<Appointment>>
        get() = slotsData
    val headerDate: LiveData<String>
        get() = headerDateData
    val title: LiveData<String>
        get() = titleData
    val selectedSlot: LiveData<Appointment>
        get() = selectedSlotData
    val weekDate: LiveData<String>
        get() = weekDateData
    val slotSelected: LiveData<Boolean>
        get() = slotSelectedData

    init {
        titleData.l(lpAppointmentInfo.title)
        // This must run before subscribeToSelection(), which reads the lateinit selectionListener
        // and would throw if it were not assigned yet.
        createSelectionListener()
        subscribeToSelection()
    }

    private fun createSelectionListener() {
        selectionListener = object : AppointmentSlotCallback {
            override fun onSlot(slot: Appointment) {
                setSelectedSlot(slot)
                slotSelectedData.l(true)
            }
        }
    }

    private fun setSelectedSlot(slot: Appointment?) {
        selectedSlotData.l(slot)
    }

    private fun subscribeToSelection() {
        Logger.debug(tag, "observeAppointmentSelection: Subscribe to appointment selection")
        appointmentInfo.addSelectionListener(selectionListener)
    }

    /**
     * Removes the same listener instance that init added, so appointmentInfo stops holding and
     * calling into this model.
     */
    override fun d() {
        super.d()
        Logger.debug(tag, "onCleared: Clear appointment selection subscription")
        appointmentInfo.removeSelectionListener(selectionListener)
    }

    fun selectDate(headerDate: String, weekDate: String, selectedDate: String) {
        // Selecting the date already shown does nothing, so the current slot choice survives.
        if (this.selectedDate != selectedDate) {
            setHeaderDate(headerDate)
            setWeekDate(weekDate)
            // This is null when no slot was parsed for this date key.
            slotsData.l(appointmentInfo.slotsByDate[selectedDate])
            slotSelectedData.l(false)
            setSelectedSlot(null)
            // The selection is cleared both here and in appointmentInfo, so a slot from the
            // previous date is not kept.
            appointmentInfo.clearSelection()

            this.selectedDate = selectedDate
        }
    }

    fun setHeaderDate(headerDate: String) {
        headerDateData.j(headerDate)
    }

    fun setWeekDate(date: String) {
        weekDateData.j(date)
    }
}
