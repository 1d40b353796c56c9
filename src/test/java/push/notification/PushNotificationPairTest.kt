/*
 * Checks what PushNotificationPair builds from a data-only Firebase RemoteMessage, and what
 * getBadgeCount reads from its payload. A complete score push gives a summary notification and a
 * second, non-summary one with the same composed text. A push missing one score falls back to the
 * alert text.
 */
package push.notification

import android.app.Notification
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushNotificationPairTest {

    /**
     * Builds the RemoteMessage from a Bundle of string extras, as a data message arrives.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    /**
     * toString() turns a missing EXTRA_TEXT into "null" instead of failing.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun goalPushGivesSummaryAndSilentNotificationWithTheGoalText() {
        // The expected text combines the minute, the alert and both teams with their scores: "63'
        // Goal! Home 2-1 Away".
        val message = push("payload" to "{\"badge\":3}", "TYPE" to "N_SC", "FMIN" to "63",
            "FRN1" to "Home", "FRS1" to "2", "FRS2" to "1", "FRN2" to "Away",
            "com.urbanairship.push.ALERT" to "Goal")
        assertTrue(PushNotificationPair.hasPayload(message))
        assertEquals(3, getBadgeCount(message))

        val (main, badge) = PushNotificationPair(RuntimeEnvironment.getApplication(), message).createNotifications()

        assertEquals("63' Goal! Home 2-1 Away", main.text)
        assertEquals("63' Goal! Home 2-1 Away", badge.text)
        // Only the first notification carries FLAG_GROUP_SUMMARY.
        assertTrue(main.flags and Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(0, badge.flags and Notification.FLAG_GROUP_SUMMARY)
    }

    @Test
    fun sportsPushMissingAScoreShowsItsAlert() {
        val message = push("payload" to "{}", "TYPE" to "N_SC", "FMIN" to "63", "FRN1" to "Home",
            "FRS1" to "2", "FRN2" to "Away", "com.urbanairship.push.ALERT" to "Goal")
        // With no badge in the payload, the count is 1.
        assertEquals(1, getBadgeCount(message))

        val (main, _) = PushNotificationPair(RuntimeEnvironment.getApplication(), message).createNotifications()

        // FRS2 is absent, so the alert "Goal" is shown in place of the score line.
        assertEquals("Goal", main.text)
    }
}
