package appointment

import com.evdedex.lpappointmentscheduler.views.LPAppointmentDateView
import app.appointment.CalendarDay

/**
 * Date selection callback listener.
 *
 */
interface DateSelectionListener {

        /**
         * Notify listener that the date was selected.
         *
         */ fun onDateSelected(day: CalendarDay, dateView: LPAppointmentDateView)
}
