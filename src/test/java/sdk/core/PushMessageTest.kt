/*
 * Calls handlePushMessage directly, without initialize or a server. An empty account gives null,
 * and account 12345678 gives the parsed message and posts a notification, which is read back
 * through Robolectric's NotificationManager shadow.
 */
package sdk.core

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A messaging push handed to the SDK becomes a notification. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun pushMessageShowsANotificationAndAnEmptyAccountIsRefused() {
        val data = mapOf("message" to "Your agent answered", "conversationId" to "conv-1")
        assertNull(MessagingSdk.handlePushMessage(context, data, "", false))

        val message = MessagingSdk.handlePushMessage(context, data, "12345678", false)
        assertEquals("Your agent answered", message?.message)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails if anything other than exactly one notification was posted, so it also
        // shows that the refused call posted nothing.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Your agent answered", shadowOf(shown).contentText)
    }

}
