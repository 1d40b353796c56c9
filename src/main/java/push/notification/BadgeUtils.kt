package push.notification

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Call only when hasPayload is true; payload text that is not a JSON object makes JSONObject
 * throw.
 */
fun getBadgeCount(remoteMessage: RemoteMessage): Int {
	val payload = JSONObject(remoteMessage.data["payload"])
	return if (payload.has("badge")) {
		payload.getInt("badge")
	} else {
		1 // fallback to default badge count when the payload doesn't have "badge" key
	}
}

/**
 * Determines whether there is currently an active notification with id 1000.
 */
fun hasBadgeNotification(notificationManager: NotificationManager): Boolean {
	val activeNotifications = notificationManager.activeNotifications

	// A null array counts as no notification with id 1000.
	activeNotifications?.let { notifications ->
		val found = notifications.any { it.id == 1000 }
		return found
	}
	return false
}
