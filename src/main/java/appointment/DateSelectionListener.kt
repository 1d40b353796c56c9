package appointment

import com.evdedex.lpappointmentscheduler.views.LPAppointmentDateView
import schedule.Appointment

/**
 * Date selection callback listener.
 *
 */
interface DateSelectionListener {

        /**
         * Notify listener that the date was selected.
         *
         */ fun onDateSelected(appointment: Appointment, dateView: LPAppointmentDateView)
}
