/*
 * Builds two notifications from the same push message through one NotificationFactory, the first
 * with builder argument true and the second with false. hasPayload checks whether the message data
 * has a payload entry.
 */
package push.notification

import android.app.Notification
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import notifications.NotificationFactory

class PushNotificationPair(private val context: Context, private val remoteMessage: RemoteMessage) {
	companion object {
		fun hasPayload(remoteMessage: RemoteMessage): Boolean {
			return (remoteMessage.data["payload"] != null)
		}
	}

	fun createNotifications(): Pair<Notification, Notification> {
		val factory = NotificationFactory(context, remoteMessage)
		val notification = factory.createNotificationBuilder(true).build()
		val silentNotification = factory.createNotificationBuilder(false).build()
		return Pair(notification, silentNotification)
	}
}
