/*
 * Draws a month grid and keeps a start and end date picked by taps. State is the shown month (its
 * first day, at midnight), the month bounds, the selectable day bounds and the selection; every
 * change calls show, which refills all 42 cells. Cells are created once in init, and cellDays maps
 * each cell index to its day, or to null for blanks. Taps go through select, which updates the
 * selection and tells the range listener; the arrows go through page, which tells the page
 * listener. setDateRange should come before setCurrentMonth, because the month is clamped to the
 * range.
 */
package com.evdedex.lpdatepicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.daterange.CalendarHelper
import style.CalendarStyle.SelectionMode
import java.util.Calendar

/**
 * The date picker's month grid (weeks start on Sunday). The arrows page through the months of the
 * date range; only days in the selectable range can be picked.
 */
class CalendarRangeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Only this view sets these; endDate stays null while a range is half picked.
     */
    var startDate: Calendar? = null
        private set
    var endDate: Calendar? = null
        private set
    /**
     * Until setDateRange is called, the bounds equal this month, so the arrows do nothing.
     */
    private var month = firstOfMonth(Calendar.getInstance())
    private var minMonth = month
    private var maxMonth = month
    /**
     * A null bound puts no limit on that side.
     */
    private var selectableStart: Calendar? = null
    private var selectableEnd: Calendar? = null
    private var selectMode = SelectionMode.FREE_RANGE
    private var calendarListener: RangeSelectListener? = null
    private var pageChangeListener: PageChangeListener? = null
    private val cells = ArrayList<TextView>()
    /**
     * 6 weeks of 7 days.
     */
    private val cellDays = arrayOfNulls<Calendar>(42)

    init {
        orientation = VERTICAL
        addView(row().apply { addView(cell("‹") { page(-1) }); addView(cell("›") { page(1) }) })
        addView(row().apply { CalendarHelper.getWeekdayNames(context).forEach { addView(cell(it)) } })
        for (week in 0 until 6) {
            addView(row().apply {
                for (day in 0 until 7) {
                    // For example, week 2 and day 3 give index 17.
                    val index = week * 7 + day
                    // Blank cells have a null day, so tapping them does nothing.
                    addView(cell("") { cellDays[index]?.let { select(it) } }.also { cells.add(it) })
                }
            })
        }
        show()
    }

    /** The months that can be shown: from start's month to end's month. */
    fun setDateRange(start: Calendar, end: Calendar) {
        minMonth = firstOfMonth(start)
        maxMonth = firstOfMonth(end)
        setCurrentMonth(month)
    }

    fun setSelectableRange(start: Calendar, end: Calendar) {
        // Times are cut to midnight so that whole days are compared: a start of 15:00 on the 5th
        // would otherwise disable the 5th's cell, whose day starts at midnight.
        selectableStart = dayOf(start)
        selectableEnd = dayOf(end)
        show()
    }

    fun setCurrentMonth(calendar: Calendar) {
        val first = firstOfMonth(calendar)
        // For example, with bounds Jan to Mar, asking for May shows March.
        month = if (first.before(minMonth)) minMonth else if (first.after(maxMonth)) maxMonth else first
        show()
    }

    fun setSelectMode(mode: SelectionMode) {
        // Neither the selection nor the grid changes until the next tap.
        selectMode = mode
    }

    fun setCalendarListener(listener: RangeSelectListener) {
        calendarListener = listener
    }

    fun setOnPageChangeListener(listener: PageChangeListener) {
        pageChangeListener = listener
    }

    private fun page(delta: Int) {
        val next = (month.clone() as Calendar).apply { add(Calendar.MONTH, delta) }
        // Both sides are first days at midnight, so this stops paging past either bound month.
        if (next.before(minMonth) || next.after(maxMonth)) return
        month = next
        show()
        // The listener gets a copy, so changing it cannot move the shown month.
        pageChangeListener?.onPageChanged(month.clone() as Calendar)
    }

    private fun select(day: Calendar) {
        val start = startDate
        if (selectMode == SelectionMode.SINGLE) {
            startDate = day
            endDate = day
            calendarListener?.onDateRangeSelected(day, day)
        } else if (start == null || endDate != null || day.before(start)) {
            startDate = day
            endDate = null
            calendarListener?.onStartDateSelected(day)
        } else {
            endDate = day
            calendarListener?.onDateRangeSelected(start, day)
        }
        show()
    }

    /** Fills the grid with the shown month's days and marks the selection. */
    private fun show() {
        // Steps back to the Sunday on or before the 1st: if the 1st is a Wednesday (DAY_OF_WEEK
        // 4), it moves back 3 days.
        val first = (month.clone() as Calendar).apply { add(Calendar.DATE, 1 - get(Calendar.DAY_OF_WEEK)) }
        val selected = ContextCompat.getColor(context, R.color.lp_datepicker_selected_date_color)
        for (i in cells.indices) {
            val day = (first.clone() as Calendar).apply { add(Calendar.DATE, i) }
            // The grid covers 42 days from that Sunday, so matching on the month field alone
            // cannot hit the same month of another year.
            val inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH)
            cellDays[i] = if (inMonth) day else null
            val cell = cells[i]
            cell.text = if (inMonth) day.get(Calendar.DAY_OF_MONTH).toString() else ""
            // Both bounds are inclusive: a day equal to either bound stays enabled.
            cell.isEnabled = inMonth && selectableStart?.after(day) != true && selectableEnd?.before(day) != true
            val start = startDate
            // With no end yet, only the start day is highlighted.
            val inSelection = inMonth && start != null && !day.before(start) && !day.after(endDate ?: start)
            cell.setBackgroundColor(if (inSelection) selected else Color.TRANSPARENT)
        }
    }

    private fun row() = LinearLayout(context)

    private fun cell(text: String, onClick: (() -> Unit)? = null) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(0, 24, 0, 24)
        // Width 0 with weight 1 makes all cells in a row share the width equally.
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        onClick?.let { setOnClickListener { it() } }
    }

    private fun dayOf(calendar: Calendar) = (calendar.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun firstOfMonth(calendar: Calendar) = dayOf(calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
}
