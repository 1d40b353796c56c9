/*
 * Tests the appointment scheduler fragment alone inside a bare AppCompatActivity, with an
 * Operations fake that records the confirmed appointment and whether close was called. show builds
 * slot-list JSON, turns it into the fragment's init info with EvreVoFactory, passes that as the
 * LPAppointmentInitInfo argument and commits the fragment at once. The tests check the header date
 * and title, the number of slot rows for the first shown day, and that confirm stays disabled
 * until a slot is chosen.
 */
package evrevo

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.appointment.Appointment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EvreVoFragmentTest {
    /**
     * Records the fragment's callbacks so tests can assert on them; loadImage does nothing.
     */
    private class Operations : EvreVoOperations {
        var confirmed: Appointment? = null
        var closed = false
        override fun close() { closed = true }
        override fun confirmAppointment(appointment: Appointment) { confirmed = appointment }
        override fun loadImage(imageView: ImageView, imageUrl: String?) {}
    }

    private val operations = Operations()
    private lateinit var activity: AppCompatActivity

    /** A slot starting [days] days from today at [hour] o'clock, in epoch millis. */
    private fun at(days: Int, hour: Int) = Calendar.getInstance().apply {
        // Seconds and milliseconds are not cleared, so a start carries the current second; slot()
        // divides by 1000 before use.
        add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
    }.timeInMillis

    /**
     * Start and end go in as epoch seconds, with the end 1800 seconds after the start; the id also
     * ends the title, so id b gives Slot b.
     */
    private fun slot(id: String, start: Long) = JSONObject().put("type", "scheduleSlot").put("id", id)
        .put("start", start / 1000).put("end", start / 1000 + 1800).put("title", "Slot $id")

    private fun show(vararg slots: JSONObject) {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val json = JSONObject().put("type", "scheduleSlotList").put("title", "Book a call")
            .put("firstDayOfTheWeek", "sun").put("slots", JSONArray(slots.toList()))
        val info = EvreVoFactory.createEvreVo(activity, json, operations)
        val fragment = EvreVoFragment().apply { arguments = Bundle().apply { putParcelable("LPAppointmentInitInfo", info) } }
        // commitNow attaches the fragment synchronously; the idle that follows runs the posted
        // layout and adapter work.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.appointment_list)
    private val confirm get() = activity.findViewById<Button>(R.id.buttonConfirm)

    @Test
    fun firstDayIsShownAndTheChosenSlotIsConfirmed() {
        // Slots are passed out of order: c on day 3, then b and a on day 2. The first shown day is
        // day 2, with a at 10 and b at 11, so the header shows day 2, there are two rows, and row
        // 1 is b.
        show(slot("c", at(3, 9)), slot("b", at(2, 11)), slot("a", at(2, 10)))
        val header = SimpleDateFormat(activity.getString(R.string.lp_appointment_header_date_format)).format(at(2, 10))
        assertEquals(header, activity.findViewById<TextView>(R.id.headerDate).text.toString())
        assertEquals(2, list.adapter!!.itemCount)
        assertFalse(confirm.isEnabled)

        // Choosing a row enables confirm once the looper has run; confirming hands b to
        // confirmAppointment and then calls close.
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals("b", operations.confirmed?.id)
        assertTrue(operations.closed)
    }

    @Test
    fun noFutureSlotsShowNothingToConfirm() {
        // A slot from yesterday gives zero rows and a disabled confirm, while the list's title is
        // still shown.
        show(slot("past", at(-1, 10)))
        assertEquals("Book a call", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(confirm.isEnabled)
    }
}
