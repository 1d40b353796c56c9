/*
 * One tappable day cell in the appointment week strip: it inflates a single text view, shows the
 * day of month of the CalendarDay given to setDate, and lets callers mark it selected, greyed out
 * or clickable. Equality and hashing both read the stored day, so setDate must run before the view
 * is compared or hashed.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import evrevo.R
import app.appointment.binding.LpAppointmentWeekDayBinding
import app.appointment.CalendarDay
import ui.util.CalendarUtils
import java.util.Calendar

class LPAppointmentDateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    private val dayOfMonthText: AppCompatTextView
    private lateinit var currentDay: CalendarDay

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = LpAppointmentWeekDayBinding.inflate(inflater, this, true)
        this.dayOfMonthText = binding.textView
    }

    fun setActive(active: Boolean){
        // Passing false clears the background to null instead of restoring an earlier one.
        this.dayOfMonthText.background = if (active) this.context.getDrawable(R.drawable.lp_selected_appointment_date_bg) else null
    }

    fun setClickListener(onClickListener: View.OnClickListener){
        this.dayOfMonthText.setOnClickListener(onClickListener)
    }

    fun setInactive(){
        // Only the text color changes, and no method here switches it back.
        this.dayOfMonthText.setTextColor(ContextCompat.getColor(this.context, R.color.lp_appointment_week_day_inactive_text_color))
    }

    fun setDate(day: CalendarDay){
        this.currentDay = day
        this.dayOfMonthText.text = day.calendarDay.get(Calendar.DAY_OF_MONTH).toString()
    }

    override fun equals(other: Any?): Boolean {
        // Requires the exact class, so subclasses never compare equal; both views need setDate
        // called first, or reading the lateinit currentDay throws.
        return if (other != null && other::class == LPAppointmentDateView::class) {
            CalendarUtils.isSameDay(this.currentDay.calendarDay, (other as LPAppointmentDateView).currentDay.calendarDay)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Mixes the year and the day of year; for example, day 60 of year Y hashes to 31 * Y + 60.
        var result = currentDay.calendarDay.get(Calendar.YEAR)
        result = 31 * result + currentDay.calendarDay.get(Calendar.DAY_OF_YEAR)
        return result
    }
}
