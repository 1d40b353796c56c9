/*
 * An activity that lets the user pick one date or a date range inside bounds sent in the launching
 * intent, and returns the choice as epoch seconds. onCreate reads a DateRange extra and hands it
 * to setupCalendar, which links a month spinner, a year spinner and a calendar view. The three
 * widgets share currentDate and the months and years lists, which the listeners refill in place
 * before notifying the adapters. Selection callbacks store startDateSeconds and endDateSeconds,
 * and the confirm button copies them into the result. Missing or null init data ends the activity
 * with RESULT_CANCELED.
 */
package com.evdedex.lpdatepicker

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.daterange.CalendarHelper
import app.daterange.DateRange
import app.daterange.DateRangeType
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import com.evdedex.lpdatepicker.PageChangeListener
import com.evdedex.lpdatepicker.RangeSelectListener
import databinding.ActivityDatePickerBinding
import style.CalendarStyle.SelectionMode

class DatePickerActivity : AppCompatActivity() {


    private lateinit var binding: ActivityDatePickerBinding

    private lateinit var currentDate: Calendar
    /**
     * Null until onDateRangeSelected runs, then epoch millis divided by 1000, so the sub-second
     * part is dropped: 1700000000999 ms becomes 1700000000.
     */
    private var startDateSeconds: Long? = null
    private var endDateSeconds: Long? = null
    private val years: MutableList<Int> = mutableListOf()
    private val months: MutableList<String> = mutableListOf()
    private var initKey: String = ""


    /**
     * Ends the activity with RESULT_CANCELED and no data; used both for bad init data and for the
     * cancel button.
     */
    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun setupCalendar(g: DateRange) {
        initKey = g.dateFormat

        binding.tvHeader.text = g.title

        val startCalendar = CalendarHelper.toCalendar(g.start)
        val endCalendar = CalendarHelper.toCalendar(g.end)
        val originalCalendar: Calendar = Calendar.getInstance()
        // Start on today, clamped to the selectable range
        if (originalCalendar.timeInMillis in g.start..g.end) {
            currentDate = CalendarHelper.toCalendar(originalCalendar.timeInMillis)
        } else {
            // Here the range check has already failed, so now is either before start or, when the
            // range is empty or past, after end. One branch always assigns the lateinit
            // currentDate before the spinners read it.
            if (originalCalendar.timeInMillis < g.start) {
                currentDate = CalendarHelper.toCalendar(g.start)
            } else {
                if (originalCalendar.timeInMillis > g.end) {
                    currentDate = CalendarHelper.toCalendar(g.end)
                }
            }
        }

        val monthNames = CalendarHelper.getMonthNames(this)
        // months holds only the names that getMonthNamesInRange returns around currentDate, so its
        // positions need not match Calendar month numbers; every lookup goes by name through
        // monthNames.
        months.addAll(CalendarHelper.getMonthNamesInRange(
                startCalendar,
                endCalendar,
                currentDate,
                this
            )
        )
        // setting up spMonth
        val monthAdapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            R.layout.lp_spinner_item,
            months
        )
        binding.spMonth.adapter = monthAdapter

        binding.spMonth.isSelected = false
        val currentMonthIndex = currentDate.get(Calendar.MONTH)
        // Calendar.MONTH is zero-based, so it indexes monthNames directly; the name is then found
        // in the filtered months list to get the spinner position.
        val currentMonthName = monthNames[currentMonthIndex]
        val currentMonthPosition = months.indexOf(currentMonthName)
        binding.spMonth.setSelection(currentMonthPosition, true)
        binding.spMonth.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                val selectedMonthName = months[index]
                val selectedMonthIndex = monthNames.indexOf(selectedMonthName)
                // Day 1 exists in every month, so switching from the 31st to a shorter month
                // cannot roll currentDate into the next month.
                currentDate.apply {
                    set(get(Calendar.YEAR), selectedMonthIndex, 1)
                }
                binding.calendarView.setCurrentMonth(currentDate)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        years.addAll(CalendarHelper.getYearRange(startCalendar, endCalendar))

        // setting up spYear
        val yearAdapter: ArrayAdapter<Int> = ArrayAdapter(this, R.layout.lp_spinner_item, years)
        binding.spYear.adapter = yearAdapter


        binding.spYear.isSelected = false
        val currentYearIndex = currentDate.get(Calendar.YEAR)
        binding.spYear.setSelection(years.indexOf(currentYearIndex), true)

        binding.spYear.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                // The month is kept and the day reset to 1, then the result is clamped to the
                // bounds; position records the case: 1 when clamped to start, 2 when clamped to
                // end, 0 when already inside.
                currentDate.apply {
                    set(years[index], get(Calendar.MONTH), 1)
                }
                val position = when {
                    currentDate.before(startCalendar) -> {
                        // Cloned because later set calls mutate currentDate in place; sharing the
                        // object would move the range bound too.
                        currentDate = startCalendar.clone() as Calendar
                        1
                    }
                    currentDate.after(endCalendar) -> {
                        currentDate = endCalendar.clone() as Calendar
                        2
                    }
                    else -> 0
                }
                // months is the adapter's backing list, so it is cleared and refilled in place,
                // and notifyDataSetChanged below refreshes the spinner without a new adapter.
                months.clear()
                months.addAll(
                    CalendarHelper.getMonthNamesInRange(startCalendar, endCalendar, currentDate, this@DatePickerActivity)
                )
                binding.calendarView.setCurrentMonth(currentDate)
                // After clamping to start, the first listed month is chosen; after clamping to
                // end, the last; otherwise the month is found by its formatted name.
                when {
                    position == 1 -> {
                        binding.spMonth.setSelection(0)
                    }
                    position == 2 -> {
                        binding.spMonth.setSelection(months.lastIndex)
                    }
                    else -> {
                        binding.spMonth.setSelection(months.indexOf(CalendarHelper.formatMonth(currentDate, this@DatePickerActivity)))
                    }
                }

                monthAdapter.notifyDataSetChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }



        binding.calendarView.setDateRange(startCalendar, endCalendar)
        binding.calendarView.setSelectableRange(startCalendar, endCalendar)
        binding.calendarView.setCurrentMonth(currentDate)

        binding.calendarView.setSelectMode(SelectionMode.FREE_RANGE)
        // RANGE maps to FREE_RANGE, and every other DateRangeType maps to SINGLE.
        binding.calendarView.setSelectMode(
            when (g.type) {
                DateRangeType.RANGE -> {
                    SelectionMode.FREE_RANGE
                }
                else -> {
                    SelectionMode.SINGLE
                }
            }
        )

        binding.calendarView.setCalendarListener(object : RangeSelectListener {
            override fun onDateRangeSelected(startDate: Calendar, endDate: Calendar) {
                binding.apply {
                    bottomWrapper.visibility = View.VISIBLE
                    // Both values are stored in either mode; in single mode the end is whatever
                    // the calendar view reports as endDate.
                    startDateSeconds = startDate.timeInMillis/1000L
                    endDateSeconds = endDate.timeInMillis/1000L
                    // Range mode shows the end-date views and the arrow; single mode shows only
                    // the start date, centred.
                    if (g.type == DateRangeType.RANGE) {
                        tvEndDate.visibility = View.VISIBLE
                        tvEndDayOfWeek.visibility = View.VISIBLE
                        imgArrow.visibility = View.VISIBLE
                        tvStartDate.text = CalendarHelper.formatDate(startDate, getString(R.string.lp_datepicker_date_text_format), this@DatePickerActivity)
                        tvStartDayOfWeek.text = CalendarHelper.formatWeekday(startDate, this@DatePickerActivity)
                        tvEndDate.text = CalendarHelper.formatDate(endDate, getString(R.string.lp_datepicker_date_text_format), this@DatePickerActivity)
                        tvEndDayOfWeek.text = CalendarHelper.formatWeekday(endDate, this@DatePickerActivity)
                    } else {
                        tvStartDate.gravity = Gravity.CENTER_HORIZONTAL
                        tvStartDayOfWeek.gravity = Gravity.CENTER_HORIZONTAL
                        tvStartDate.text = CalendarHelper.formatDate(startDate, getString(R.string.lp_datepicker_date_text_format), this@DatePickerActivity)
                        tvStartDayOfWeek.text = CalendarHelper.formatWeekday(startDate, this@DatePickerActivity)
                    }
                }
            }

            override fun onStartDateSelected(startDate: Calendar) {

            }
        })

        binding.calendarView.setOnPageChangeListener(object: PageChangeListener {
            override fun onPageChanged(calendar: Calendar) {
                // Check if the year changed before updating currentDate
                val isYearChanged = calendar.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR)

                // Update currentDate
                currentDate =  calendar.clone() as Calendar

                // The month list is rebuilt only when the year changes; paging within the same
                // year reuses it.
                if (isYearChanged) {
                    // Update the months list
                    months.clear()
                    months.addAll(CalendarHelper.getMonthNamesInRange(startCalendar, endCalendar, currentDate, this@DatePickerActivity))
                }

                // A Spinner fires onItemSelected when a programmatic setSelection changes its
                // position, so these calls can re-enter the spinner listeners above, which reset
                // the day to 1 and call setCurrentMonth again.
                binding.spMonth.setSelection(months.indexOf(CalendarHelper.formatMonth(currentDate, this@DatePickerActivity)))
                monthAdapter.notifyDataSetChanged()
                binding.spYear.setSelection(years.indexOf(currentDate.get(Calendar.YEAR)))
                yearAdapter.notifyDataSetChanged()

            }

        })



        binding.btnCancel.setOnClickListener {
            cancel()
        }

        binding.btnConfirm.setOnClickListener {
            // Both ends must be set on the calendar view; the seconds sent are those saved by the
            // last onDateRangeSelected. The result extras go into the activity's own launching
            // intent.
            if (binding.calendarView.startDate != null && binding.calendarView.endDate != null) {
                intent.putExtra("RESULT_START_DATE_IN_SECONDS", startDateSeconds)
                intent.putExtra("RESULT_END_DATE_IN_SECONDS", endDateSeconds)
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDatePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The init data must arrive as a Parcelable DateRange under this key; an absent key and a
        // null value both end the activity through cancel.
        if (intent.hasExtra("CALENDAR_INIT_INFO")) {
            val g = intent.getParcelableExtra<DateRange>("CALENDAR_INIT_INFO")
            if (g == null) {
                cancel()
                return
            }
            setupCalendar(g!!)
        } else {
            cancel()
        }
    }

    companion object

}
