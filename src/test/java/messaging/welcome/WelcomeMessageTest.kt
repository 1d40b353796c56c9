package messaging.welcome

import app.callback.ErrorCallback
import app.monitoring.MonitoringFacade
import app.sdk.InitProperties
import app.sdk.MonitoringConfig
import auth.AuthResult
import callbacks.ErrorType
import callbacks.ResultCallback
import messaging.ServiceHolder
import model.WelcomeMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn
import android.app.Activity
import android.view.View
import com.dalribex.R
import app.sdk.ConfigSource
import auth.AuthMode
import auth.AuthParams
import com.evdedex.infra.messaging_ui.ConversationActivity
import org.robolectric.Robolectric
import testing.await

/** The engagement window's welcome message, fetched, stored and served through the controller the SDK creates. */
@RunWith(RobolectricTestRunner::class)
class WelcomeMessageTest {
    private lateinit var standIn: MessagingStandIn
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The message repository under test, read from the service the SDK built at initialize.
     */
    private val repository get() = ServiceHolder.getInstance().service.pushRegistrationManager

    @Before fun initialize() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        var done = false
        // Unlike the controller tests, a MonitoringConfig is passed, which the engagement fetch in
        // engage() needs. onError rethrows instead of setting done.
        MessagingSdk.initialize(context, InitProperties(ACCOUNT, "com.dalribex", MonitoringConfig("app-1"), object : ErrorCallback {
            override fun onComplete() { done = true }
            override fun onError(e: Exception) = throw e
        }))
        await("initialize") { done }
    }

    @After fun stop() = standIn.close()

    /** The engagement answered names the brand's window, whose welcome message is fetched and kept for the brand. */
    private fun engage() {
        standIn.engagementWindow = "window-1"
        // The cached entry is removed first, so the second await can only pass on a freshly
        // fetched message.
        MonitoringFacade.monitoring.welcomeMessageMap.remove(ACCOUNT)
        var engaged = false
        MonitoringFacade.fetchEngagement(context, null, null, null, object : ResultCallback {
            override fun onSuccess(result: AuthResult) { engaged = true }
            // Any engagement error fails the test with its type and exception.
            override fun onError(type: ErrorType, e: Exception?) = throw AssertionError("$type $e")
        }, false)
        await("engagement") { engaged }
        await("welcome message") { MonitoringFacade.monitoring.welcomeMessageMap[ACCOUNT] != null }
    }

    @Test fun windowWelcomeMessageIsServedAndStoredMessagesComeThroughTheProvider() {
        standIn.setWelcomeMessage("window-1", "How can we help?", everyTime = true,
            quickReplies = JSONArray().put(JSONObject().put("action.text", "Billing").put("action.value", "billing")))
        engage()
        val message = repository.getMessage(ACCOUNT)
        assertEquals("How can we help?", message.content)
        assertEquals(WelcomeMessage.MessageFrequency.EVERY_CONVERSATION, repository.getFrequency(ACCOUNT))
        assertEquals(listOf("Billing" to "billing"), message.quickReplies.map { it.text to it.value })

        // A brand monitoring knows nothing of: its stored message comes through the provider,
        // whose change is announced, and the repository's broadcast follows a request.
        context.getPreferences().edit()
            .putString("welcome.message$OTHER", JSONObject().put("content", "Hello again").put("frequency", WelcomeMessage.MessageFrequency.EVERY_CONVERSATION.ordinal).toString())
            .commit()
        // OTHER has no monitoring entry, so its message can only come from the JSON stored under
        // welcome.message plus the brand id.
        assertEquals("Hello again", repository.getMessage(OTHER).content)
        assertEquals(WelcomeMessage.MessageFrequency.EVERY_CONVERSATION, repository.getMessage(OTHER).messageFrequency)
        // The change broadcast's value extra names the preference key that changed.
        assertTrue(shadowOf(context).broadcastIntents.any {
            it.action == "action.welcome.message.changed" && it.getStringExtra("value") == "welcome.message$OTHER"
        })
        // The response broadcast's action carries the brand id, and it arrives only after
        // scheduleRequest.
        repository.scheduleRequest(OTHER)
        await("welcome broadcast") { shadowOf(context).broadcastIntents.any { it.action == "welcome.message.response$OTHER" } }
    }

    /**
     * The conversation screen asks for the brand's welcome message; its broadcast stores it as the new conversation's welcome row,
     * and shows its quick reply. The reply's tap sends it with the welcome message, whose row ends, once, under the new dialog.
     */
    @Test fun theConversationScreenIsWelcomedWithTheWindowsMessage() {
        standIn.setWelcomeMessage("window-1", "Welcome back!", everyTime = false,
            quickReplies = JSONArray().put(JSONObject().put("action.text", "Billing").put("action.value", "billing")))
        engage()
        // A bare host activity, because showConversation starts the conversation screen from an
        // activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingSdk.showConversation(host, AuthParams(AuthMode.AUTH).apply { authToken = JWT }, ConfigSource())
        // The screen is built from the intent the host just started, so it receives the extras
        // showConversation put in.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val messages = ServiceHolder.getInstance().service.formManager
        // get() blocks until the async read finishes. Null means no welcome row is stored yet.
        await("welcome row") { messages.getWelcomeMessageTextAsync().get() != null }
        assertEquals("Welcome back!", messages.getWelcomeMessageTextAsync().get())

        // Looks the view up on every call, because the quick replies are drawn asynchronously
        // after the row is stored.
        val reply = { ArrayList<View>().also { screen.get().findViewById<View>(R.id.lpui_quick_replies).findViewsWithText(it, "Billing", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() }
        await("the quick reply shown") { reply() != null }
        // The click must wait for the connection, or the reply could not be published.
        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        reply()!!.performClick()
        await("the reply published with the welcome message") {
            standIn.received("PublishEvent").any { val body = it.getJSONObject("body")
                // The reply must go out as billing, with metadata that mentions WelcomeMessage.
                body.getJSONObject("event").optString("message") == "billing" && body.optJSONArray("metadata")?.toString()?.contains("WelcomeMessage") == true }
        }
        val dialogId = { ServiceHolder.getInstance().service.dialogManager.getConfig()?.dialogId }
        val welcomeRows = { app.database.DbHelper.getInstance(context).readableDatabase
            .rawQuery("SELECT dialogId FROM messages WHERE serverSequence IN (-4, -5)", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } } }
        // Equal to a one-element list, so there is exactly one such row and it belongs to the
        // current dialog.
        await("one welcome row, under the new dialog") { welcomeRows() == listOf(dialogId()) }
        // Destroys the screen so its activity does not carry over into the next test.
        screen.destroy()
    }

    companion object {
        /**
         * The token handed to showConversation as the authToken.
         */
        const val JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ."
        const val ACCOUNT = "12345678"
        const val OTHER = "87654321"
    }
}
