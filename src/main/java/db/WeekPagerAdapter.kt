/*
 * Builds one ViewPager page per calendar week, with each day of the week bound to a child date
 * view of the page layout. Inactive days are greyed out, and active days become clickable.
 * Selection is shared by all pages through a single active date view: selecting a day deactivates
 * the old view, activates the new one and passes both the day and the view to the
 * DateSelectionListener. The first active day of the first page is selected automatically once,
 * when that page is first built.
 */
package db

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import evrevo.R
import com.evdedex.lpappointmentscheduler.views.LPAppointmentDateView
import app.appointment.binding.LpAppointmentWeekBinding
import app.appointment.CalendarDay
import app.appointment.AppointmentInitInfo
import app.appointment.CalendarWeek
import appointment.DateSelectionListener

class WeekPagerAdapter(
    context: Context,
    lpAppointmentInfo: AppointmentInitInfo?,
    weekInterface: DateSelectionListener
) : PagerAdapter() {
    private val context: Context = context
    /**
     * Read from resources; when true, each week row is mirrored so that days run right to left.
     */
    private val isRightToLeft: Boolean = context.resources.getBoolean(R.bool.lp_appointment_is_right_to_left)
    private val appointmentInfo: AppointmentInitInfo? = lpAppointmentInfo
    private val weekInterface: DateSelectionListener = weekInterface
    /**
     * Stays true until the first page's default day has been selected, so rebuilding page 0 later
     * does not pick that day again.
     */
    private var activateDate = true
    private var activeDateView: LPAppointmentDateView? = null


    /**
     * The order is deactivate, activate, store, notify, so the listener always receives the view
     * that is now active.
     */
    private fun selectDateView(appointmentDate: CalendarDay, dateView: LPAppointmentDateView) {
        // deactivate old selection, if it exists
        if (activeDateView != null) {
            activeDateView!!.setActive(false)
        }
        // activate new selection
        dateView.setActive(true)
        activeDateView = dateView
        // notify listener
        weekInterface.onDateSelected(appointmentDate, activeDateView!!)
    }


    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        // Assumes that both the init info and its weeks are present whenever the pager asks for a
        // count.
        return appointmentInfo!!.weeks!!.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // Inflated without a parent and then added to the collection below, because
        // instantiateItem must attach the page itself.
        val binding: LpAppointmentWeekBinding = LpAppointmentWeekBinding.inflate(LayoutInflater.from(context))
        if (isRightToLeft) {
            // A 180 degree Y rotation flips the row horizontally for right-to-left layouts.
            binding.weekLayout.rotationY = 180f
        }
        val calendarWeek: CalendarWeek? = appointmentInfo?.weeks?.get(position)
        // go through dates of this week
        calendarWeek?.days?.forEachIndexed { dateIndex, appointmentDate ->
            val dateView: LPAppointmentDateView = binding.weekLayout.getChildAt(dateIndex) as LPAppointmentDateView
            dateView.setDate(appointmentDate)
            if (!appointmentDate.isActiveDay) {
                dateView.setInactive()
            } else {
                dateView.setClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        selectDateView(appointmentDate, dateView)
                    }
                })
                // select the first available date of the first week by default
                if (position == 0 && activateDate) {
                    activateDate = false
                    selectDateView(appointmentDate, dateView)
                } else if (dateView == activeDateView) {
                    selectDateView(appointmentDate, dateView)
                }
            }
        }
        collection.addView(binding.root)
        // The root view serves as the page key, and isViewFromObject matches it by identity.
        return binding.root
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
