/*
 * Builds the notification for one incoming FCM push. The message data is copied into a
 * bundle-backed PushMessage, and its TYPE key picks the text. createNotificationBuilder puts that
 * text into a builder on the push channel, grouped and tapped through to the app's launch
 * activity. channelId is called first, so the channel exists before a notification is built for
 * it.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.dalribex.R
import com.dalribex.data.factory.model.UaMessageFootballBuilder
import com.dalribex.data.factory.model.UaMessageHorseRaceBuilder
import com.dalribex.data.factory.model.UaMessageStatusBuilder
import com.dalribex.data.factory.model.UaMessageTennisBuilder
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.PushMessage

/**
 * Builds the notifications of one push. A sports push (TYPE N_*) shows the text built for its
 * event, an auto cash out push its status text, any other push its alert. The summary and the
 * silent notification share one group.
 */
class NotificationFactory(private val context: Context, remoteMessage: RemoteMessage) {

    /**
     * Every data entry is copied as a string extra, so PushMessage and all the text builders read
     * the same bundle. The RemoteMessage itself is not kept.
     */
    private val pushMessage = PushMessage(Bundle().apply { remoteMessage.data.forEach { (key, value) -> putString(key, value) } })

    /**
     * Returns null for a type missing from the table and for a null type. The lazy delegates mean
     * only the matching sport's builder is built. For example, "N_TK" builds only the tennis
     * message and reads notificationMessageTko.
     */
    private fun sportText(type: String?): String? {
        val football by lazy { UaMessageFootballBuilder.Builder().withContext(context).applyPushMessage(pushMessage).build() }
        val horseRace by lazy { UaMessageHorseRaceBuilder.HorseRaceBuilder().withContext(context).withPushMessage(pushMessage).build() }
        val tennis by lazy { UaMessageTennisBuilder.TennisBuilder().withContext(context).withPushMessage(pushMessage).build() }
        return when (type) {
            "N_KO" -> football.notificationMessageFko
            "N_HT" -> football.notificationMessageFht
            "N_FT" -> football.notificationMessageFft
            "N_SC" -> football.notificationMessageFsc
            "N_RC" -> football.notificationMessageFrc
            "N_ET" -> football.notificationMessageFets
            "N_FS" -> football.notificationMessageFfs
            "N_HK" -> horseRace.notificationMessageHrko
            "N_HFR" -> horseRace.notificationMessageHrfr
            "N_HNR" -> horseRace.notificationMessageHrnr
            "N_TK" -> tennis.notificationMessageTko
            "N_TS" -> tennis.notificationMessageTes
            "N_TF" -> tennis.notificationMessageTfr
            else -> null
        }
    }

    /**
     * Each step falls through on null. TYPE "N_HT" with a text uses the football half-time branch.
     * An unknown TYPE, or a sport branch whose text is null, tries the status builder next, and
     * only when that is null too does the alert show. The whole result can still be null.
     */
    private fun text(): String? = sportText(pushMessage.pushBundle.getString("TYPE"))
        ?: UaMessageStatusBuilder.StatusBuilder().withContext(context).withPushMessage(pushMessage).build().notificationMessageSaco
        ?: pushMessage.alert

    /**
     * @param summary true for the group summary, false for the silent notification of this push.
     */
    fun createNotificationBuilder(summary: Boolean): NotificationCompat.Builder {
        // Computed once, so the content text and the big-text style show the same string.
        val text = text()
        // The summary and the per-push notification share GROUP. Only the summary can alert,
        // because the other one is marked silent.
        val builder = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(pushMessage.title ?: context.getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setGroupSummary(summary)
            .setSilent(!summary)
        // No content intent is set when the package has no launch activity. The same launch intent
        // with request code 0 yields the same PendingIntent on every call.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        return builder
    }

    companion object {
        /**
         * The channel id and the group key are the same string, but they live in separate
         * namespaces.
         */
        private const val CHANNEL_ID = "push"
        private const val GROUP = "push"

        /** Creates the push channel where the system has channels, and returns its id. */
        fun channelId(context: Context): String {
            // Channels exist only from API 26 (O); below that, the id is returned but the system
            // does not use it. Creating a channel whose id already exists adds no second channel,
            // so repeated calls keep one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
            }
            return CHANNEL_ID
        }
    }
}
