/*
 * Turns the shared appointment info into LiveData for a screen. It publishes the title once,
 * listens for slot selections made through AppointmentInitInfo, and on each date change publishes
 * that date's slots and resets the selection. The listener is registered in init and removed in
 * onCleared, so the info object stops calling back into a cleared model.
 */
package app.appointment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import evrevo.AppointmentSlotCallback
import logging.Logger

class EvreVoViewModel(lpAppointmentInfo: AppointmentInitInfo) : ViewModel() {

    private val appointmentInfo: AppointmentInitInfo = lpAppointmentInfo

    /**
     * Assigned in createSelectionListener, which the init block runs before subscribeToSelection
     * reads it. Reading it earlier would throw.
     */
    private lateinit var selectionListener: AppointmentSlotCallback
    private val tag = "EvreVoViewModel"

    private val titleData = MutableLiveData<String>()
    private val headerDateData = MutableLiveData<String>()
    private val weekDateData = MutableLiveData<String>()
    private val slotSelectedData = MutableLiveData<Boolean>()
    private val selectedSlotData = MutableLiveData<Appointment>()
    private val slotsData = MutableLiveData<List<Appointment>>()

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
        titleData.setValue(lpAppointmentInfo.title)
        createSelectionListener()
        subscribeToSelection()
    }

    private fun createSelectionListener() {
        selectionListener = object : AppointmentSlotCallback {
            // Runs when selectSlot is called on the info object. It publishes the slot and marks a
            // selection as made; setValue requires the main thread.
            override fun onSlot(slot: Appointment) {
                setSelectedSlot(slot)
                slotSelectedData.setValue(true)
            }
        }
    }

    private fun setSelectedSlot(slot: Appointment?) {
        selectedSlotData.setValue(slot)
    }

    private fun subscribeToSelection() {
        Logger.debug(tag, "observeAppointmentSelection: Subscribe to appointment selection")
        appointmentInfo.addSelectionListener(selectionListener)
    }

    override fun onCleared() {
        super.onCleared()
        Logger.debug(tag, "onCleared: Clear appointment selection subscription")
        appointmentInfo.removeSelectionListener(selectionListener)
    }

    fun selectDate(headerDate: String, weekDate: String, selectedDate: String) {
        // Repeating the current date does nothing, so an existing slot choice survives. A new date
        // publishes its slots, which are null when no slot falls on it, and clears the selection
        // both here and in the info object.
        if (this.selectedDate != selectedDate) {
            setHeaderDate(headerDate)
            setWeekDate(weekDate)
            slotsData.setValue(appointmentInfo.slotsByDate[selectedDate])
            slotSelectedData.setValue(false)
            setSelectedSlot(null)
            appointmentInfo.clearSelection()

            this.selectedDate = selectedDate
        }
    }

    fun setHeaderDate(headerDate: String) {
        // postValue delivers on the main thread later, so observers may see it after the slots
        // that selectDate sets with setValue.
        headerDateData.postValue(headerDate)
    }

    fun setWeekDate(date: String) {
        weekDateData.postValue(date)
    }
}
