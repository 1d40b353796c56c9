package app.auth

import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import app.consumer.PreferenceStore
import app.conversation2.FetchConversationManager
import com.dalribex.R
import com.dalribex.data.service.FirebaseRegistrationIntentService
import com.dalribex.ui.MainActivity
import com.dalribex.ui.StartupActivity
import com.dalribex.ui.onlineWith
import com.dalribex.wrapper.WrapperFragment
import com.dalribex.wrapper.js.NativeApi
import com.evdedex.infra.messaging_ui.ConversationActivity
import messaging.ServiceHolder
import monitoring.ApiMonitor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.SiteStandIn
import stubs.messaging.MessagingStandIn

/** The page's openMessenger call, from MainActivity through the site's OAuth answer to the conversation screen. */
@RunWith(RobolectricTestRunner::class)
// The page has loaded (it takes callbacks) in every test: the host's receivers of one test stay registered in the next.
@Config(shadows = [EvdeDexSessionTest.LoadedWebView::class])
class EvdeDexSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = SiteStandIn().start()
    private val messaging = MessagingStandIn().start(47443)
    /** The session token the site issued to its user ("ssoid" cookie). */
    private val ssoid = site.logIn("user-1")

    @After fun stop() { site.close(); messaging.close() }

    @Test fun openMessengerOpensTheConversationForTheLoggedInUser() {
        val started = conversationStarted(openMessenger(ssoid))
        assertEquals(ConversationActivity::class.java.name, started.component!!.className)
        // The initialized SDK gets the device's push token: the registration service is started.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == FirebaseRegistrationIntentService::class.java.name })
    }

    /**
     * The page syncs a user without a session while the conversation screen exists: the SDK logs out (the screen
     * stays up through the engine's restart), the conversation is no longer shown and its push notification goes.
     */
    @Test fun loggingOutOfThePageLogsOutOfTheMessenger() {
        val main = openMessenger(ssoid)
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, conversationStarted(main)).setup()
        waitFor { true.takeIf { main.settingsStore.isEvdeDexConversationShown() } }
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.notify(1000, Notification.Builder(app, "push").setSmallIcon(android.R.drawable.sym_def_app_icon).build())
        val logouts = ApiMonitor.recorded().count { it.name == "logout" }
        api(main).syncUserData("{\"isLoggedIn\":false}")
        waitFor { ApiMonitor.recorded().drop(logouts).firstOrNull { it.name == "logout" } }
        waitFor { true.takeIf { !main.settingsStore.isEvdeDexConversationShown() } }
        assertNull(shadowOf(notifications).getNotification(1000))
        assertFalse(EvdeDexSession.isSdkReady)
        screen.get().finish()
        screen.pause().stop().destroy()
    }

    /** Another user signs in while the first one's conversation shows: the SDK logs out, and the next openMessenger starts it again for them. */
    @Test fun theNextUserSignedInOpensTheirConversation() {
        val main = openMessenger(ssoid)
        conversationStarted(main)
        api(main).syncUserData("""{"isLoggedIn":true,"sessionToken":"${site.logIn("user-2")}"}""")
        // The log-out's answer marks the SDK not ready (the first initialize marked it ready).
        waitFor { true.takeIf { !EvdeDexSession.isSdkReady } }
        api(main).openMessenger(MESSENGER)
        conversationStarted(main)
        assertEquals(2, site.authorizations)
    }

    /**
     * The messaging service stops honouring the consumer's token; the engine finds out from the history service's 401
     * (closed conversations come from it: the site setting for their source is 0) and tells the host, whose session
     * asks the site again and hands the new token to the SDK's reconnect.
     */
    @Test fun anExpiredTokenIsRenewedFromTheSite() {
        val started = conversationStarted(openMessenger(ssoid))
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, started).setup().get()
        val engine = ServiceHolder.getInstance().service
        waitFor { engine.connectionManager.getBrand("YOUR_ACCOUNT_ID")?.takeIf { it.isConnected && !it.isConnecting } }
        screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText("hello")
        screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
        val consumer = waitFor { engine.accountResolver.getDeviceRecord("YOUR_ACCOUNT_ID")?.accessToken?.let { messaging.consumerOf(it) } }
        val id = waitFor { messaging.openConversationOf(consumer)?.getString("conversationId") }
        waitFor { engine.conversationsManager.getConversation("YOUR_ACCOUNT_ID")?.takeIf { it.conversationId == id } }
        // The engine's preference store keeps the first application of this JVM's tests: the setting goes through it.
        (PreferenceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(PreferenceStore.getInstance()) as SharedPreferences)
            .edit().putInt("appLevelPreferences|SITE_SETTING_DATA_MASKING_PREFERENCE_KEY", 0).commit()
        // The dialog's first history query may still wait for its answer (a dialog being queried isn't queried again).
        FetchConversationManager.clearDialogRequestStatus()
        val reconnects = ApiMonitor.recorded().count { it.name == "reconnect" }
        messaging.expireTokens()
        messaging.agentClose(consumer)
        waitFor { ApiMonitor.recorded().drop(reconnects).firstOrNull { it.name == "reconnect" } }
        assertEquals(2, site.authorizations)
    }

    /** Launched from a messaging push (its flag on the launch intent), the page's next user sync reopens the conversation once. */
    @Test fun aMessagingPushReopensTheConversation() {
        val main = openMessenger(ssoid)
        conversationStarted(main)
        main.intent.putExtra("EXTRA_IS_LP_PUSH_MESSAGE", true)
        api(main).syncUserData("""{"isLoggedIn":true,"sessionToken":"$ssoid"}""")
        conversationStarted(main)
        assertFalse(main.intent.hasExtra("EXTRA_IS_LP_PUSH_MESSAGE"))
        assertEquals(2, site.authorizations)
    }

    /** The user closes the conversation screen: the page (loaded) is told to reload its messenger. */
    @Test
    fun closingTheConversationTellsThePage() {
        val main = openMessenger(ssoid)
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, conversationStarted(main)).setup()
        screen.get().finish()
        screen.pause().stop().destroy()
        val script = waitFor { shadowOf(webView(main)).lastEvaluatedJavascript?.takeIf { "onCloseMessengerReload" in it } }
        assertEquals("window.wrapper.event.onCloseMessengerReload()", script)
    }

    /** The site refuses a session it didn't issue: the page (loaded, so it takes callbacks) hears why, UNAUTHORIZED or, for a code the app doesn't list, CCC_ERROR. */
    @Test
    fun aRefusedAuthorizationTellsThePage() {
        val main = openMessenger("sso-unknown")
        val script = waitFor { shadowOf(webView(main)).lastEvaluatedJavascript?.takeIf { "onOpenMessengerError" in it } }
        assertEquals("""window.wrapper.event.onOpenMessengerError({"status":"UNAUTHORIZED"})""", script)
        // A refusal code the app doesn't list is told as the general error.
        site.refusal = "INVALID_REQUEST"
        api(main).openMessenger(MESSENGER)
        waitFor { shadowOf(webView(main)).lastEvaluatedJavascript?.takeIf { it == """window.wrapper.event.onOpenMessengerError({"status":"CCC_ERROR"})""" } }
    }

    private fun openMessenger(ssoid: String): MainActivity {
        EvdeDexSession.isSdkReady = false
        app.onlineWith(site)
        site.locate("127.0.0.1", "IT")
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { shadowOf(webView(main)).lastLoadedUrl }
        main.settingsStore.sessionToken = ssoid
        api(main).openMessenger(MESSENGER)
        return main
    }

    private fun conversationStarted(main: MainActivity) =
        waitFor { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ConversationActivity::class.java.name } }

    private fun api(main: MainActivity) = shadowOf(webView(main)).getJavascriptInterface("BFWrapper") as NativeApi

    private fun webView(main: MainActivity): WebView =
        (main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment).webView

    /** The host's WebView once its page has loaded: it reports progress 100. */
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        @Implementation fun getProgress() = 100
    }

    private fun <T> waitFor(read: () -> T?): T = testing.waitFor(20_000, read)

    private companion object {
        /** The page's openMessenger argument. */
        const val MESSENGER = """{"sections":["help"],"sdes":[{"type":"ctmrinfo","info":{"customerId":"c1"}}]}"""
    }
}
