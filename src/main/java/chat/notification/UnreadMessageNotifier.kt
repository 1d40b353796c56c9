/*
 * Keeps the unread push texts of each brand and reposts one notification per brand, numbered with
 * that brand's count so far; clearAll cancels those notifications and forgets the texts. Both
 * methods are synchronized on the one shared instance, so the map never changes from two threads
 * at once. The notification manager is remembered from the last add, so clearing before any add
 * cancels nothing but still empties the map.
 */
package chat.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import messaging.ServiceHolder
import push.ChatMessage

/** Shows the brand's unread messaging pushes as one notification that counts them. */
class UnreadMessageNotifier private constructor() {
    /**
     * Keyed by brand id. Each list grows by one text per push until clearAll.
     */
    private val unread = LinkedHashMap<String, MutableList<String>>()
    private var manager: NotificationManager? = null

    @Synchronized
    fun addMessageAndDisplayNotification(
        context: Context, brandId: String, message: ChatMessage, showOnBreakMode: Boolean, icon: Int,
    ) {
        val messages = unread.getOrPut(brandId) { ArrayList() }.apply { add(message.message) }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager = nm
        // Notification channels exist only from Android O on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Each post for a brand replaces that brand's shown notification. With showOnBreakMode
        // false the update is silent after the first alert; with it true, every push alerts again.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(message.message)
            .setNumber(messages.size)
            .setOnlyAlertOnce(!showOnBreakMode)
            .setAutoCancel(true)
            .setContentIntent(ServiceHolder.getInstance().service?.pendingIntent)
            .build()
        // The id is the brand id's hash, so a brand's new push replaces its earlier notification,
        // and clearAll cancels it by the same hash.
        nm.notify(brandId.hashCode(), notification)
    }

    @Synchronized
    fun clearAll() {
        unread.keys.forEach { manager?.cancel(it.hashCode()) }
        unread.clear()
    }

    companion object {
        private const val CHANNEL = "messaging"

        @JvmField
        val instance = UnreadMessageNotifier()
    }
}
