package db

import androidx.recyclerview.widget.DiffUtil
import gb.Appointment

class AppointmentDiffCallback : DiffUtil.ItemCallback<Appointment>() {

    override fun a(oldItem: Appointment, newItem: Appointment): Boolean {
        return oldItem == newItem
    }

    /**
     * Items with the same id count as one, even when other fields differ.
     */
    override fun b(oldItem: Appointment, newItem: Appointment): Boolean {
        return oldItem.id == newItem.id
    }
}
