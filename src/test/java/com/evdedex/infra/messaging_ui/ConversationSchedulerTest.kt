/*
 * Drives the conversation screen under Robolectric against a local messaging server, checking what
 * clicking a structured-content card's button does for a schedule-slot list and for a date picker.
 * Before each test, openScreen initializes the SDK, lets a plain host activity ask for the
 * conversation, and builds ConversationActivity from the intent the host started. clickCard then
 * hands the screen one card as a loaded message, lays the list out so its rows exist, and clicks
 * the card's button. The tests check the scheduler fragment, the toast or the started picker, and
 * read back what the server recorded as PublishEvent bodies.
 */
package com.evdedex.infra.messaging_ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ErrorCallback
import app.content.ProtocolVersion
import app.conversation.CacheEntry
import app.conversation.ChatMessage
import app.conversation.ChatMessage.MessageStatus
import app.conversation.ChatMessage.MessageType
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import com.dalribex.R
import com.evdedex.lpdatepicker.DatePickerActivity
import evrevo.EvreVoFragment
import messaging.ServiceHolder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn
import java.text.SimpleDateFormat
import java.util.Calendar
import testing.await
import testing.logOut

/** Structured-content cards whose buttons open the appointment scheduler and the date picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationSchedulerTest {
    /**
     * Started in openScreen and closed in close, so each test gets a fresh one; published() reads
     * the requests it recorded.
     */
    private lateinit var standIn: MessagingStandIn
    private lateinit var screen: ConversationActivity

    /**
     * Runs the tasks queued on the main looper; fragment transactions, adapter updates and posted
     * click work take effect only after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun openScreen() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        // Initialization finishes asynchronously, so the callback only sets this flag and await
        // polls it; onError also sets it, so setup goes on after a failed initialize too.
        var done = false
        MessagingSdk.initialize(RuntimeEnvironment.getApplication(), InitProperties(ACCOUNT, "com.dalribex", null,
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) { done = true }
            }))
        await("initialize") { done }
        // showConversation needs an activity to start from; Robolectric does not run the activity
        // it starts, so the intent is taken from the host's shadow and ConversationActivity is
        // built from it by hand.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingSdk.showConversation(host, AuthParams(AuthMode.AUTH).apply { authToken = JWT }, app.sdk.ConfigSource())
        screen = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Tests call this before a click whose outcome they check at the server, so the event can be
     * published on a live connection.
     */
    private fun connected() = await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }

    @After fun close() {
        logOut(RuntimeEnvironment.getApplication(), ACCOUNT)
        standIn.close()
    }

    /** Shows a card with one button running [action] and clicks the button. */
    private fun clickCard(action: JSONObject) {
        // A vertical card whose only element is a button titled Go, carrying [action] as its sole
        // click action; the search below finds the button by that title.
        val card = JSONObject().put("type", "vertical").put("elements", JSONArray().put(JSONObject().put("type", "button")
            .put("title", "Go").put("click", JSONObject().put("actions", JSONArray().put(action)))))
        val list = screen.findViewById<RecyclerView>(R.id.lpui_conversation_list)
        // Shown again until it stays: the screen's own first load of the stored messages may come after it.
        await("the card") {
            // The card goes in as one cached agent structured-content message in RECEIVED status,
            // using the first ProtocolVersion value.
            screen.onInitialMessagesLoaded(arrayListOf(CacheEntry(ChatMessage("agent", card.toString(), 1, "d1", "e1",
                MessageType.AGENT_STRUCTURED_CONTENT, MessageStatus.RECEIVED, ProtocolVersion.values()[0]), "Ann", null)))
            idle()
            // The RecyclerView is measured and laid out by hand at 1080 by 4000 pixels so its
            // adapter binds the rows into child views; without a layout pass find has no children
            // to walk.
            list.measure(exactly(1080), exactly(4000)); list.layout(0, 0, 1080, 4000)
            find(list) { it is Button && it.text == "Go" } != null
        }
        // The await block only yields a Boolean, so the button is looked up again; the !! relies
        // on the last check having found it.
        find(list) { it is Button && it.text == "Go" }!!.performClick()
        // The click's outcome (a fragment, a toast or a started activity) is posted, so the looper
        // is drained before the tests look.
        idle()
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Depth-first search in child order that returns the first matching descendant, never the
     * group itself; a match nested in an earlier child wins over a later sibling.
     */
    private fun find(group: ViewGroup, match: (View) -> Boolean): View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (match(child)) return child
            if (child is ViewGroup) find(child, match)?.let { return it }
        }
        return null
    }

    /**
     * Epoch seconds for [hour] o'clock on the day [days] from today in the default time zone,
     * minutes and seconds zeroed; the division drops the milliseconds. For example at(2, 10) is
     * ten o'clock two days ahead, and at(-1, 10) is yesterday at ten, already past.
     */
    private fun at(days: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis / 1000

    /**
     * One slot per start, in epoch seconds: slot i gets id s plus i, title Slot i and an end 1800
     * seconds after its start, so slotList(a, b) gives s0 at a and s1 at b.
     */
    private fun slotList(vararg starts: Long) = JSONObject().put("type", "scheduleSlotList").put("title", "Book a call")
        .put("firstDayOfTheWeek", "sun").put("slots", JSONArray(starts.mapIndexed { i, s ->
            JSONObject().put("type", "scheduleSlot").put("id", "s$i").put("start", s).put("end", s + 1800).put("title", "Slot $i") }))

    private fun published() = standIn.received("PublishEvent").map { it.getJSONObject("body") }

    /**
     * Two slots on the same day at 10 and 11; row index 1 is the 11 o'clock slot s1, so the
     * published text must begin with Slot 1 and a newline, and the metadata must name s1.
     */
    @Test fun aChosenSlotIsSentAsTheConsumersMessage() {
        clickCard(slotList(at(2, 10), at(2, 11)))
        val fragment = screen.supportFragmentManager.fragments.single { it is EvreVoFragment }
        val slots = fragment.requireView().findViewById<RecyclerView>(evrevo.R.id.appointment_list)
        slots.getChildAt(1).performClick()
        idle()
        connected()
        fragment.requireView().findViewById<View>(evrevo.R.id.buttonConfirm).performClick()
        // Polled because confirming publishes asynchronously; the assertions below then read the
        // latest published body.
        await("the slot published") { published().any { it.getJSONObject("event").optString("message").startsWith("Slot 1\n") } }
        val body = published().last()
        assertEquals("scheduleSlot", body.getJSONArray("metadata").getJSONObject(0).getString("type"))
        assertEquals("s1", body.getJSONArray("metadata").getJSONObject(0).getString("id"))
        idle()
        // Confirming also removes the scheduler fragment once the looper has run.
        assertNull(screen.supportFragmentManager.fragments.firstOrNull { it is EvreVoFragment })
    }

    @Test fun aListWithNoFutureSlotsShowsTheToast() {
        // The only slot was yesterday, so no slot is in the future: the click shows the no-slots
        // toast and no scheduler fragment is added.
        clickCard(slotList(at(-1, 10)))
        assertEquals(screen.getString(R.string.lpmessaging_appointment_no_slots_error_message), ShadowToast.getTextOfLatestToast())
        assertNull(screen.supportFragmentManager.fragments.firstOrNull { it is EvreVoFragment })
    }

    @Test fun theChosenDateComesBackAndIsSent() {
        // The range spans 30 days before to 30 days after today at midnight, so today's cell is
        // enabled in the picker.
        clickCard(JSONObject().put("type", "datePicker").put("mode", "single").put("title", "Pick a day")
            .put("start", at(-30, 0)).put("end", at(30, 0)).put("dateFormat", "dd/MM/yyyy"))
        // The screen starts the picker for a result; it is taken from the shadow, built by hand,
        // and its result is fed back with receiveResult below.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(DatePickerActivity::class.java.name, started.intent.component!!.className)
        val picker = Robolectric.buildActivity(DatePickerActivity::class.java, started.intent).setup().get()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        // The first enabled day cell whose text is today's day of month is clicked.
        find(picker.findViewById(com.evdedex.lpdatepicker.R.id.calendarView)) { it is TextView && it.isEnabled && it.text == today }!!.performClick()
        picker.findViewById<View>(com.evdedex.lpdatepicker.R.id.btnConfirm).performClick()
        connected()
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The card's own dateFormat applied to the current time: the text the screen is expected
        // to publish for the chosen day.
        val expected = SimpleDateFormat("dd/MM/yyyy").format(System.currentTimeMillis())
        await("the date published") { published().any { it.getJSONObject("event").optString("message") == expected } }
    }

    companion object {
        const val ACCOUNT = "12345678"
        const val JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ."
    }
}
