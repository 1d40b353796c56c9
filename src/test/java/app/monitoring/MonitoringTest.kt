/*
 * Runs MessagingSdk against a local MessagingStandIn and checks engagement fetches, logout, span
 * export, usage recording and the crash handler. Each test starts the MessagingStandIn on port
 * 47443, initializes the SDK (which must succeed) and closes the MessagingStandIn afterwards.
 * initializeSdk and fetch turn callback-based calls into blocking ones: a callback writes a
 * captured var and await polls until it is set. fetch returns either an AuthResult or an
 * ErrorType, so each test casts or compares the result as the case requires.
 */
package app.monitoring

import app.callback.ErrorCallback
import app.consumer.PreferenceStore
import app.content.CrashHandler
import app.sdk.InitProperties
import app.sdk.MonitoringConfig
import auth.AuthMode
import auth.AuthParams
import auth.AuthResult
import callbacks.ErrorType
import callbacks.ResultCallback
import logout.BaseDialogFragment
import monitoring.ApiMonitor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn
import testing.await

/**
 * Monitoring, trace export, usage reports and the crash handler, through the SDK's public calls against
 * the messaging stand-in. Monitoring starts only on the process's first initialize (each test class
 * runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private lateinit var standIn: MessagingStandIn
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun initialize() {
        // Every test expects MonitoringFacade to be usable, so a failed initialize stops the test
        // here.
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        assertTrue(initializeSdk())
    }

    @After fun stop() = standIn.close()

    private fun initializeSdk(): Boolean {
        // Stays null until the ErrorCallback answers; onComplete sets true and onError sets false,
        // and the method reads it only after await sees a value.
        var done: Boolean? = null
        MessagingSdk.initialize(context, InitProperties(ACCOUNT, "com.dalribex", MonitoringConfig("install-1"),
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) { done = false }
            }))
        await("initialize") { done != null }
        return done!!
    }

    /** The engagement answered, or the error type. */
    private fun fetch(auth: AuthParams?, resend: Boolean): Any {
        // Holds the AuthResult on success or the ErrorType on failure, so one return type covers
        // both outcomes.
        var outcome: Any? = null
        MonitoringFacade.fetchEngagement(context, null, null, auth, object : ResultCallback {
            override fun onSuccess(result: AuthResult) { outcome = result }
            override fun onError(errorType: ErrorType, exception: Exception?) { outcome = errorType }
        }, resend)
        await("engagement") { outcome != null }
        return outcome!!
    }

    @Test fun engagementsForAUserAndAGuestComeFromTheServiceARefusalIsAnErrorAndLogoutClearsTheIds() {
        assertTrue(MonitoringFacade.isReady())
        // The connector is registered under issuer, the same issuerDisplayName the user fetch
        // sends, so the params cache then holds this connector's id as a string.
        val connector = standIn.addConnector(1, "issuer")
        val user = fetch(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1"); issuerDisplayName = "issuer" }, false) as AuthResult
        val cache = MonitoringFacade.monitoring.paramsCache!!
        assertEquals(standIn.host, cache.idpDomain)
        assertEquals("$connector", cache.connectorId)
        assertEquals(user.visitorId, cache.visitorId)
        val engagement = user.engagements!!.single()
        assertTrue(engagement.campaignId.toLong() > 0 && engagement.id.toLong() > 0 && !engagement.contextId.isNullOrEmpty())

        // With no auth params and resend true, the service answers a guest whose visitor id and
        // engagement differ from the user's.
        val guest = fetch(null, true) as AuthResult
        assertNotEquals(user.visitorId, guest.visitorId)
        assertNotEquals(engagement.id, guest.engagements!!.single().id)

        // With monitoring turned off on the MessagingStandIn, the next fetch ends in onError with
        // REQUEST_ERROR instead of an AuthResult.
        standIn.monitoring = false
        assertEquals(ErrorType.REQUEST_ERROR, fetch(null, false))

        var loggedOut = false
        // Logout must clear both the ready state and the visitor id stored under visitorIdKey for
        // this account.
        MessagingSdk.logout(context, ACCOUNT, "com.dalribex", object : BaseDialogFragment {
            override fun onSuccess() { loggedOut = true }
            override fun onFailure() {}
        })
        await("logout") { loggedOut }
        assertFalse(MonitoringFacade.isReady())
        assertNull(PreferenceStore.getInstance().getString("visitorIdKey", ACCOUNT, null))
    }

    @Test fun aFinishedSpanReachesTheCollectorAsOtlpJson() {
        // The collector named by domain discovery (run by the connection) is used from the next initialize on.
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-2") })
        // Waits until discovery has stored the collector domain; the second initialize then sends
        // its INIT_SDK span there.
        await("domain discovery") { PreferenceStore.getInstance().getString("otelDomainConsumerSdk", ACCOUNT, null) != null }
        assertTrue(initializeSdk())
        await("span") { standIn.spans.any { it.optString("name") == "INIT_SDK" } }
        val span = standIn.spans.first { it.optString("name") == "INIT_SDK" }
        // An OTLP JSON trace id is 16 bytes written as hex, hence 32 characters.
        assertEquals(32, span.getString("traceId").length)
        assertTrue(span.getLong("endTimeUnixNano") >= span.getLong("startTimeUnixNano"))
    }

    @Test fun aPublicCallIsRecordedAsUsage() {
        // An empty data map is rejected, and ApiMonitor keeps the call as its last entry with the
        // method name and the error message.
        MessagingSdk.handlePushMessage(context, emptyMap(), "", false)
        val call = ApiMonitor.recorded().last()
        assertEquals("handlePushMessage", call.name)
        assertEquals("No Brand ID! Ignoring push message.", call.error)
    }

    @Test fun theCallingThreadsCrashHandlerChainsToThePreviousOne() {
        val thread = Thread.currentThread()
        val crash = IllegalStateException("crash")
        var seen: Throwable? = null
        // Saves the process-wide default handler and restores it in finally, so the recording
        // lambda does not outlive this test.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen = e }
        try {
            assertTrue(thread.uncaughtExceptionHandler is CrashHandler)
            // Calls the installed CrashHandler directly; seen is set only if it passes the same
            // throwable on to the default handler set just above.
            thread.uncaughtExceptionHandler.uncaughtException(thread, crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(default)
        }
        assertEquals(crash, seen)
    }

    private fun jwt(subject: String): String {
        // Builds an unsigned token: URL-safe base64 without padding of an alg none header and a
        // sub claim, with an empty signature after the last dot.
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString("""{"sub":"$subject"}""".toByteArray()) + "."
    }

    companion object {
        /**
         * The account id used for initialize, logout and every PreferenceStore lookup.
         */
        const val ACCOUNT = "12345678"
    }
}
