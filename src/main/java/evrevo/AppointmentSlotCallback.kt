/*
 * Declares a callback that hands one Appointment to its implementer.
 */
package evrevo

import app.appointment.Appointment

interface AppointmentSlotCallback {
    fun onSlot(appointment: Appointment)
}
