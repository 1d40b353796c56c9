/*
 * Tells the list adapter how to diff appointments: the same item when ids match, the same contents
 * when the objects are equal.
 */
package db

import androidx.recyclerview.widget.DiffUtil
import app.appointment.Appointment

class AppointmentDiffCallback : DiffUtil.ItemCallback<Appointment>() {

    override fun areContentsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
        return oldItem.id == newItem.id
    }
}
