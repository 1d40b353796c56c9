/*
 * Header row that labels the seven weekday columns. Each constructor inflates the week-days layout
 * into itself. It then writes a localized name into each of the first seven children of the title
 * container, shifted so the row starts at CalendarUtils.firstDayOfWeek.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import evrevo.R
import logging.Logger
import ui.util.CalendarUtils

class LPAppointmentWeekDayView : LinearLayout {
    private val isRightToLeft = this.resources.getBoolean(R.bool.lp_appointment_is_right_to_left)
    constructor(context: Context): super(context){
        setupWeekDayTitles(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        setupWeekDayTitles(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        setupWeekDayTitles(context, attrs)
    }

    private fun setupWeekDayTitles(context: Context, attrs: AttributeSet?){
        val view = LayoutInflater.from(context).inflate(R.layout.lp_appointment_calendar_week_days_layout, this, true)
        val linearLayout = (view as LinearLayout).findViewById<LinearLayout>(R.id.llTitleWeekContainer)
        val weekdayNames = CalendarUtils.weekdayNames(context)
        Logger.instance.info("LPAppointmentWeekDayView", "Setting week day titles (S, M, T....")
        
        // Fixed at seven slots; a missing child comes back null from getChildAt, fails the type
        // check below and is only logged.
        for(i in 0..6) {
            // The index wraps with modulo; for example, with firstDayOfWeek 2 the children get
            // names 2 through 6 and then 0 and 1.
            val weekDayTextView = linearLayout.getChildAt(i)
            if (weekDayTextView is AppCompatTextView){
                // Titles start at the locale's first day of the week
                weekDayTextView.text = weekdayNames[(CalendarUtils.firstDayOfWeek + i) % 7]
            } else {
                Logger.instance.warning("LPAppointmentWeekDayView", "Failed to set week day title.Child element is not of type AppCompatTextView")
            }

        }
    }
}
