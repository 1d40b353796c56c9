package messaging

import android.os.Looper
import app.callback.ErrorCallback
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn

/** Text conversations through the controller the SDK creates, against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingControllerTest {
    private lateinit var standIn: MessagingStandIn
    private val controller get() = ServiceHolder.getInstance().service

    @Before fun connect() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        var done = false
        MessagingSdk.initialize(RuntimeEnvironment.getApplication(), InitProperties(ACCOUNT, "com.dalribex", null,
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) = throw e
            }))
        await("initialize") { done }
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        await("connected") { controller.connectionManager.isConnected(ACCOUNT) }
    }

    @After fun stop() = standIn.close()

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun firstMessageOpensAConversationAndIsPublished() {
        controller.sendMessage(ACCOUNT, ACCOUNT, "hello", null)
        await("published") { standIn.received("PublishEvent").isNotEmpty() }
        val consumer = standIn.consumerOf(controller.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!
        assertEquals(listOf("hello"), standIn.messagesOf(consumer).mapNotNull { it.optJSONObject("event")?.optString("message")?.ifEmpty { null } })
    }

    private fun jwt(subject: String): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString("""{"sub":"$subject"}""".toByteArray()) + "."
    }

    companion object {
        const val ACCOUNT = "12345678"
    }
}
