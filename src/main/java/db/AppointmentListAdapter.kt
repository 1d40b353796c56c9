/*
 * Shows a list of appointment slots as rows and lets the user pick one. ListAdapter diffs
 * submitted lists with AppointmentDiffCallback, and each row's holder fills its views from the
 * appointment plus display flags in AppointmentInitInfo. Selection lives in two places: the slot
 * stored through selectSlot and selectedSlot on the init info, and a selected flag on each holder
 * that follows its colors. The adapter also keeps the last selected holder, so that a click can
 * restore the normal colors of the previous row before styling the new one.
 */
package db

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import evrevo.R
import app.appointment.binding.AppointmentItemBinding
import app.appointment.Appointment
import app.appointment.AppointmentInitInfo
import ui.util.CalendarUtils

class AppointmentListAdapter(private val lpAppointmentInfo: AppointmentInitInfo) : ListAdapter<Appointment, AppointmentListAdapter.AppointmentViewHolder>(AppointmentDiffCallback()) {
    /**
     * Holds the row drawn in selected colors. It is set when a bound holder reports itself
     * selected and on each click, and it stays uninitialized until one of those happens.
     */
    lateinit var selectedViewHolder: AppointmentViewHolder

    override fun onBindViewHolder(holder: AppointmentViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, this.lpAppointmentInfo)
        // bind has just set the flag if this item equals the stored slot, so a selection restored
        // from the init info is tracked here too.
        if (holder.isSelected()) {
            selectedViewHolder = holder
        }
        // On click, the previous row is reset only if one was ever recorded, this row is styled,
        // and the slot is stored so that later binds of the same item come back selected.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::selectedViewHolder.isInitialized) {
                    selectedViewHolder.applyNormalStyle()
                }
                holder.applySelectedStyle()
                lpAppointmentInfo.selectSlot(item)
                selectedViewHolder = holder
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppointmentViewHolder {
        return AppointmentViewHolder.create(parent)
    }

    /**
     * A recycled holder is reused for another item, so its selected colors are cleared first.
     */
    override fun onViewRecycled(holder: AppointmentViewHolder) {
        if (holder.isSelected()) {
            holder.applyNormalStyle()
        }
    }

    /**
     * Wraps one row's binding; its private flag tracks which of the two color styles was last
     * applied.
     */
    class AppointmentViewHolder private constructor(private val binding: AppointmentItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private var selected = false

        companion object ViewHolderFactory {
            fun create(parent: ViewGroup): AppointmentViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val binding: AppointmentItemBinding = AppointmentItemBinding.inflate(inflater, parent, false)
                return AppointmentViewHolder(binding)
            }
        }

        /**
         * Fills one row. Titles and descriptions are hidden together when the info says titles are
         * missing, and the image is hidden when images are missing.
         */
        fun bind(item: Appointment, lpAppointmentInfo: AppointmentInitInfo) {
            val selectedItem = lpAppointmentInfo.selectedSlot
            if (lpAppointmentInfo.isTitlesMissing) {
                binding.appointmentTitle.visibility = View.GONE
                binding.appointmentDescription.visibility = View.GONE
            } else {
                binding.appointmentTitle.text = item.title.toString()
                // The description is shown only when it is non-null and non-empty; otherwise its
                // view is collapsed.
                if (item.description !== null && !item.description.isEmpty()) {
                    binding.appointmentDescription.visibility = View.VISIBLE
                    binding.appointmentDescription.text = item.description.toString()
                } else {
                    binding.appointmentDescription.visibility = View.GONE
                }
            }
            val timeFormat = itemView.context.getString(R.string.lp_appointment_time_format)
            // Start and end use the same format string. With endTime 0 or less only the start is
            // shown, while a positive endTime gives "start - end".
            val time = ((CalendarUtils.formatDateLowerCase(item.startTime, timeFormat, itemView.context)
                    + if (item.endTime > 0) " - " + CalendarUtils.formatDateLowerCase(item.endTime, timeFormat, itemView.context) else ""))
            binding.appointmentTime.text = time
            // With no image and no title, only the time remains, so a vertical bias of 0.5 centers
            // it in the row.
            if (lpAppointmentInfo.isImagesMissing && lpAppointmentInfo.isTitlesMissing) {
                val set = ConstraintSet()
                set.clone(binding.root)
                set.setVerticalBias(binding.appointmentTime.id, 0.5f)
                set.applyTo(binding.root)
            }
            if (lpAppointmentInfo.isImagesMissing) {
                binding.appointmentImage.visibility = View.GONE
            } else {
                // If operations is null, no image is loaded, but the image view stays visible.
                val operations = lpAppointmentInfo.operations
                operations?.loadImage(binding.appointmentImage, item.imageUrl)
            }
            // The slot is matched by equality with the stored one, the same test that
            // areContentsTheSame uses.
            if (selectedItem != null && selectedItem == item) {
                this.applySelectedStyle()
                selected = true;
            }
        }

        /**
         * Restores the default colors and clears the flag, so onBindViewHolder and onViewRecycled
         * treat the row as unselected.
         */
        fun applyNormalStyle() {
            selected = false;
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_scheduler_background_color))
            binding.appointmentTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_title_text_color))
            binding.appointmentDescription.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_title_text_color))
            binding.appointmentTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_time_text_color))
        }

        fun isSelected(): Boolean {
            return selected
        }

        /**
         * Sets the flag together with the selected colors, keeping isSelected in step with what is
         * drawn.
         */
        fun applySelectedStyle() {
            selected = true;
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_selected_background_color))
            binding.appointmentTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_selected_title_text_color))
            binding.appointmentDescription.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_selected_title_text_color))
            binding.appointmentTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.lp_appointment_selected_time_text_color))
        }
    }
}
