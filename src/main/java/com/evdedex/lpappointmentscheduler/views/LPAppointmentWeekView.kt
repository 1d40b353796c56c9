/*
 * Scrollable week strip for the appointment picker. Its constructors build nothing, so initialize
 * must run before the view is shown. Initialize inflates a ViewPager, gives it a WeekPagerAdapter
 * built from the AppointmentInitInfo weeks, and registers this view as the adapter's date
 * listener. While pages scroll, the first day of the visible week is formatted and pushed to the
 * view model as the week label. A tapped day is formatted three ways and sent to the view model
 * through selectDate.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import db.WeekPagerAdapter
import appointment.DateSelectionListener
import evrevo.R
import logging.Logger
import app.appointment.AppointmentInitInfo
import app.appointment.EvreVoViewModel
import app.appointment.CalendarDay
import ui.util.CalendarUtils

class LPAppointmentWeekView: LinearLayout, DateSelectionListener {

    private val tag: String = "LPAppointmentWeekView"
    private val isRightToLeft: Boolean = this.resources.getBoolean(R.bool.lp_appointment_is_right_to_left)
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private lateinit var weekDaysViewPager: ViewPager
    private lateinit var lpAppointmentInfo: AppointmentInitInfo
    private lateinit var appointmentWeekViewAdapter: WeekPagerAdapter
    private lateinit var viewModel: EvreVoViewModel

    /**
     * Must run only after weekDaysViewPager and lpAppointmentInfo are assigned, because every
     * scroll callback reads both.
     */
    private fun setupPageListener(){
        weekDaysViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the page at the left edge while dragging, so the week text switches
                // once the next page passes that edge. It must be a valid index into weeks.
                val offset = lpAppointmentInfo.weeks[position]
                // Index 0 is taken as the week's first day, so each week needs a non-empty days
                // list.
                val firstDayInCurrentWeek = offset.days[0].calendarDay
                viewModel.setWeekDate(CalendarUtils.formatDate(firstDayInCurrentWeek, context.resources.getString(R.string.lp_appointment_week_date_format), context))
            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    fun initialize(context: Context, viewModel: EvreVoViewModel, lpAppointmentInfo: AppointmentInitInfo?){
        // A null argument keeps any earlier value; on a first call with null the lateinit field
        // stays unset, and creating the adapter below throws.
        lpAppointmentInfo?.let {
            this.lpAppointmentInfo = lpAppointmentInfo
        }
        this.viewModel = viewModel
        LayoutInflater.from(context).inflate(R.layout.lp_appointment_week_days_container_layout, this, true)
        weekDaysViewPager = findViewById(R.id.weekDaysViewPager)

        // Mirror the pager for right-to-left layouts
        if (isRightToLeft) {
            weekDaysViewPager.rotationY = 180f
        }

        // Passing this makes onDateSelected below the callback for taps on day cells inside the
        // pages.
        appointmentWeekViewAdapter = WeekPagerAdapter(context, this.lpAppointmentInfo, this)
        weekDaysViewPager.adapter = appointmentWeekViewAdapter
        setupPageListener()
    }

    override fun onDateSelected(day: CalendarDay, dateView: LPAppointmentDateView) {
        // The same day yields three strings from three format resources: header, week label and
        // available-date text, handed to selectDate in that order.
        val headerDate = CalendarUtils.formatDate(day.calendarDay, context.resources.getString(R.string.lp_appointment_header_date_format), context)
        val weekDate = CalendarUtils.formatDate(day.calendarDay, context.resources.getString(R.string.lp_appointment_week_date_format), context)
        val availableDate = CalendarUtils.formatDate(day.calendarDay, context.resources.getString(R.string.lp_appointment_available_date_format), context)
        viewModel.selectDate(headerDate, weekDate, availableDate)
        Logger.instance.debug(tag, "onDateSelected: $headerDate")
    }
}
