/*
 * Before the test, it starts MessagingStandIn, initializes the SDK (onError rethrows, so a failed
 * initialize surfaces as an exception) and connects the brand straight through the controller,
 * then waits until the brand is connected and no longer connecting. The test walks one consumer
 * through push registration, the pusher's unread counts, the read acknowledgement after an agent
 * answers, the notification's content intent and logout's unregistration. unreadCount builds a new
 * UnreadCountCommand on each call and waits for its callback.
 */
package sdk.core

import android.app.Activity
import android.app.NotificationManager
import app.callback.ErrorCallback
import app.sdk.ConfigSource
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import chat.pusher.UnreadCountCommand
import com.evdedex.infra.messaging_ui.ConversationActivity
import core.Callback2
import messaging.ServiceHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.messaging.MessagingStandIn
import testing.await
import testing.logOut

/** Push registration and unread counts through the SDK, against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private lateinit var standIn: MessagingStandIn
    private val context get() = RuntimeEnvironment.getApplication()
    private val controller get() = ServiceHolder.getInstance().service
    /**
     * One token, with subject user-7, serves both the connection and the push registration, so
     * both map to the same consumer id.
     */
    private val auth = AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-7") }

    @Before fun connect() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        var done = false
        MessagingSdk.initialize(context, InitProperties(ACCOUNT, APP, null, object : ErrorCallback {
            override fun onComplete() { done = true }
            override fun onError(e: Exception) = throw e
        }))
        await("initialize") { done }
        // As showing the conversation does: the brand connects with the conversation's view.
        controller.connectBrand(ACCOUNT, auth, ConfigSource(), false)
        await("session started") { controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
    }

    @After fun stop() = standIn.close()

    /**
     * count stays null until the callback fires, which is what await polls for. The server's
     * pusher counts agent content changes whose sequence is above each dialog's
     * pushReadByConsumer, and it answers 404 if the consumer has no registration.
     */
    private fun unreadCount(): Int? {
        var count: Int? = null
        UnreadCountCommand(controller, ACCOUNT, null, null, object : Callback2<Int, Exception> {
            override fun onSuccess(value: Int) { count = value }
            override fun onError(e: Exception) = throw e
        }).fetch()
        await("unread count") { count != null }
        return count
    }

    @Test fun registeredTokenGetsReadAcksAndIsUnregisteredOnLogout() {
        var registered: Boolean? = null
        MessagingSdk.registerForPushNotifications(ACCOUNT, "token-1", APP, auth, object : Callback2<Void, Exception> {
            override fun onSuccess(value: Void?) { registered = true }
            override fun onError(e: Exception) { registered = false }
        })
        await("registration") { registered != null }
        assertEquals(true, registered)
        // The consumer id is the sub of the device's access token; it is the key of the server's
        // pushRegistrations.
        val consumer = standIn.consumerOf(controller.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!
        assertEquals("token-1", standIn.pushRegistrations[consumer]?.getString("pnToken"))
        assertEquals(0, unreadCount())

        // An agent's answer arrives over the socket; the SDK acknowledges it to the pusher.
        controller.sendMessage(ACCOUNT, ACCOUNT, "hello", null)
        await("published") { standIn.received("PublishEvent").isNotEmpty() }
        standIn.agentSend(consumer, "hi there")
        // The pusher records each call as "METHOD last-segment". Worked example: the consumer's
        // message is sequence 0, its accept is 1, the agent's READ is 2 and its answer is 3. A
        // POST read naming that dialog sets pushReadByConsumer to 3, so no agent content lies
        // above it and the count is 0 again.
        await("read acknowledged") { "POST read" in standIn.pushCalls }
        assertEquals(0, unreadCount())

        // The unread-message notification opens the conversation the app showed.
        assertTrue(MessagingSdk.showConversation(Robolectric.buildActivity(Activity::class.java).setup().get(), auth, ConfigSource()))
        MessagingSdk.handlePushMessage(context, mapOf("message" to "Your agent answered", "conversationId" to "conv-1"), ACCOUNT, false)
        // last() takes the notification just posted, in case an earlier one is still shown.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(ConversationActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)

        logOut(context, ACCOUNT, APP)
        // The pusher calls go into the failure message, so a failed check shows whether an
        // unregister request arrived at all.
        assertTrue(standIn.pushCalls.toString(), standIn.pushRegistrations.isEmpty())
    }

    private fun jwt(subject: String): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString("""{"sub":"$subject"}""".toByteArray()) + "."
    }

    companion object {
        const val ACCOUNT = "12345678"
        const val APP = "com.dalribex"
    }
}
