/*
 * Drives the SDK's public calls under Robolectric against a MessagingStandIn that is started on
 * port 47443 before each test and shut down after it. The SDK answers through callbacks and
 * background work, so each test polls with await, which idles the main looper between checks until
 * its condition holds or 15 seconds pass. Tests check the callback results, what the server
 * recorded (socket frames, discovery lookups, spans, push registrations), or the SDK's own
 * connection, database and view state. A test that needs no connection left from an earlier test
 * logs out before it initializes again.
 */
package sdk.core

import android.app.Activity
import android.database.DatabaseUtils
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.view.AgentBubbleViewHolder
import app.conversation.ChatMessage.MessageType
import app.database.DbHelper
import app.sdk.ConfigSource
import com.dalribex.R
import com.evdedex.infra.messaging_ui.ConversationActivity
import messaging.ServiceHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import app.callback.ErrorCallback
import app.consumer.PreferenceStore
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import core.AppContext
import logout.BaseDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.messaging.MessagingStandIn
import testing.await
import testing.logOut

/** The SDK's public calls as the app makes them, against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingSdkTest {
    private lateinit var standIn: MessagingStandIn
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Records which of the two callbacks fired; an error is kept rather than thrown so a test can
     * assert on it.
     */
    private class Result : ErrorCallback {
        var completed = false
        var error: Exception? = null
        override fun onComplete() { completed = true }
        override fun onError(e: Exception) { error = e }
    }

    @Before fun startStandIn() { standIn = MessagingStandIn(ACCOUNT).start(47443) }

    @After fun stopStandIn() = standIn.close()

    /**
     * Returns as soon as either callback has fired. A caller that ignores the result continues
     * even after a failed initialize.
     */
    private fun initialize(account: String): Result {
        val result = Result()
        MessagingSdk.initialize(context, InitProperties(account, "com.dalribex", null, result))
        await("initialize") { result.completed || result.error != null }
        return result
    }

    @Test fun initializeConnectsAndReconnectOpensTheSocketWithTheNewAuth() {
        val result = initialize(ACCOUNT)
        assertTrue(result.error?.toString(), result.completed)
        assertEquals("5.22.0", MessagingSdk.getVersionName())

        val auth = AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") }
        MessagingSdk.reconnect(auth)
        // The server answers a socket upgrade whose token it did not issue with 401, so a
        // SubscribeExConversations frame shows that authentication and the upgrade both succeeded.
        await("socket opened") { standIn.received("SubscribeExConversations").isNotEmpty() }
        // An auth code the IDP refuses (401): the consumer it was to replace is forgotten.
        val consumers = AppContext.instance.consumerManager
        await("consumer known") { consumers.getConsumer() != null }
        // From here on, the server's IDP answers 401 to every request that carries an authCode.
        standIn.refusingCodes = true
        ServiceHolder.getInstance().service.disconnectBrand(ACCOUNT)
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authKey = "code-1" })
        await("consumer forgotten") { consumers.getConsumer() == null }
    }

    @Test fun invalidPropertiesEndInTheCallbacksError() {
        val result = Result()
        MessagingSdk.initialize(context, InitProperties("", "com.dalribex", null, result))
        // No await comes before the assertion, so the error must reach the callback during
        // initialize itself; the empty account id is the only invalid property.
        assertEquals("InitEvdeDexProperties not valid or missing parameters.", result.error?.message)
    }

    @Test fun logoutAnswersTheCallback() {
        initialize(ACCOUNT)
        var outcome: String? = null
        MessagingSdk.logout(context, ACCOUNT, "com.dalribex", object : BaseDialogFragment {
            override fun onSuccess() { outcome = "success" }
            override fun onFailure() { outcome = "failure" }
        })
        await("logout") { outcome != null }
        assertEquals("success", outcome)
    }

    /**
     * UNKNOWN is not among the accounts passed to MessagingStandIn(ACCOUNT), so its CSDS lookup
     * answers an empty baseURIs list, and the test expects no socket frame at all afterwards.
     */
    @Test fun anAccountTheDomainDiscoveryDoesNotKnowNeverOpensTheSocket() {
        initialize(ACCOUNT)
        // Logged out, the SDK starts again for the next account it is initialized with.
        logOut(context, ACCOUNT)
        initialize(UNKNOWN)
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-2") })
        await("domain discovery") { UNKNOWN in standIn.lookups }
        // await cannot wait for something not to happen, so the test runs the main looper 20
        // times, at least 400 ms in all, before it checks that frames is still empty.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(standIn.frames.isEmpty())
    }

    @Test fun aPushTokenRegisteredBeforeAnyConnectionReachesThePusherOnceConnected() {
        initialize(ACCOUNT)
        // Logged out: no connection (nor its consumer) of an earlier test is left.
        logOut(context, ACCOUNT)
        initialize(ACCOUNT)
        MessagingSdk.registerForPushNotifications(ACCOUNT, "token-early", "com.dalribex", null, null)
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        // The server keys registrations by the consumer id taken from the register body's jwt, so
        // the test searches the values instead of computing that id.
        await("registration") { standIn.pushRegistrations.values.any { it.optString("pnToken") == "token-early" } }
    }

    @Test fun reconnectsTraceEndsAndTheParentsOfItsSpansArrive() {
        initialize(ACCOUNT)
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        // The collector named by domain discovery (run by the connection) is used from the next initialize on.
        await("domain discovery") { PreferenceStore.getInstance().getString("otelDomainConsumerSdk", ACCOUNT, null) != null }
        initialize(ACCOUNT)
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        await("reconnect's trace") { standIn.spans.any { it.optString("name") == "RECONNECT_AFTER_TOKEN_EXPIRED" } }
        // Takes the trace of the first RECONNECT_AFTER_TOKEN_EXPIRED span. The assertion then
        // requires every span in that trace to be a root (empty parentSpanId) or to name a parent
        // whose span was also received; one orphan parent id fails the test.
        val trace = standIn.spans.first { it.optString("name") == "RECONNECT_AFTER_TOKEN_EXPIRED" }.getString("traceId")
        val ids = standIn.spans.filter { it.getString("traceId") == trace }.map { it.getString("spanId") }
        assertTrue(standIn.spans.filter { it.getString("traceId") == trace }.all { it.optString("parentSpanId").let { p -> p.isEmpty() || p in ids } })
    }

    @Test fun aConnectAfterOneThatFailedStartsTheSession() {
        // Closing the server first makes the first connect fail, because nothing listens on the
        // port.
        standIn.close()
        initialize(ACCOUNT)
        val auth = AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") }
        MessagingSdk.reconnect(auth)
        val brand = { ServiceHolder.getInstance().service.connectionManager.getBrand(ACCOUNT) }
        // brand() is null until the connection manager knows the account; null == false is false,
        // so polling goes on until a brand exists and has stopped connecting.
        await("the connect failed") { brand()?.isConnecting == false }
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        MessagingSdk.reconnect(auth)
        await("session started") { brand()?.run { isConnected && !isConnecting } == true }
    }

    /** Agent messages that arrive while no conversation screen is open are stored, and the screen shows them when it opens. */
    @Test fun agentMessagesWithNoScreenOpenAreShownWhenItOpens() {
        // The consumer's message comes first because agentSend needs an open dialog, and the
        // message opens the conversation that holds it.
        initialize(ACCOUNT)
        val auth = AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") }
        MessagingSdk.reconnect(auth)
        val controller = ServiceHolder.getInstance().service
        await("session started") { controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
        controller.sendMessage(ACCOUNT, ACCOUNT, "hello", null)
        await("published") { standIn.received("PublishEvent").isNotEmpty() }
        // consumerOf reads the sub of the device's access token, which the server issued.
        // agentSend then has agent-1 join, marks the consumer's message READ, and adds the agent's
        // content change.
        standIn.agentSend(standIn.consumerOf(controller.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!, "Hi there")
        val db = DbHelper.getInstance(context).readableDatabase
        // Exactly one stored row whose type column holds the AGENT ordinal, counted while no
        // conversation screen exists.
        await("stored") { DatabaseUtils.queryNumEntries(db, "messages", "type = ?", arrayOf(MessageType.AGENT.ordinal.toString())) == 1L }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingSdk.showConversation(host, auth, ConfigSource())
        // showConversation only records the intent it starts under Robolectric, so the test builds
        // the ConversationActivity from that recorded intent.
        val list = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            .findViewById<RecyclerView>(R.id.lpui_conversation_list)
        await("shown") {
            // The list binds holders only once it is measured and laid out, so this runs on every
            // poll. The 20000 px height keeps every item bound, so
            // findViewHolderForAdapterPosition can find each one.
            list.measure(exactly(1080), exactly(20000)); list.layout(0, 0, 1080, 20000)
            (0 until list.adapter!!.itemCount).any { (list.findViewHolderForAdapterPosition(it) as? AgentBubbleViewHolder)?.itemView
                ?.findViewById<TextView>(R.id.lpui_message_text)?.text.toString() == "Hi there" }
        }
    }

    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)

    /**
     * Builds an unsigned token: an alg-none header, a payload with only sub, and an empty
     * signature part. The server's authenticate reads sub from a jwt field without checking the
     * signature, so "user-1" under account 12345678 always gives the consumer "c" plus the first
     * 16 hex characters of sha256("12345678:user-1").
     */
    private fun jwt(subject: String): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"none"}""".toByteArray())
        val body = enc.encodeToString("""{"sub":"$subject"}""".toByteArray())
        return "$header.$body."
    }

    companion object {
        /**
         * ACCOUNT is the only account the server's CSDS knows; UNKNOWN is deliberately absent.
         */
        const val ACCOUNT = "12345678"
        const val UNKNOWN = "87654321"
    }
}
