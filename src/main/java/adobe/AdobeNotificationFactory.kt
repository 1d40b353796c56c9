package adobe

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.dalribex.R
import com.dalribex.ui.MainActivity
import notifications.NotificationFactory
import java.net.URL

/**
 * Builds the notification of an Adobe Campaign push (_msg, optional title and
 * media_attachment_url). Tapping it opens MainActivity with the push bundle as EXTRA_ADOBE_PUSH_MESSAGE,
 * which PushIntentHandler reads. Loads the picture over the network, so call it off the main thread.
 */
class AdobeNotificationFactory(private val context: Context, private val bundle: Bundle) {

    /** Null when the push has no message. */
    fun create(): NotificationCompat.Builder? {
        val message = bundle.getString("_msg") ?: return null
        val builder = NotificationCompat.Builder(context, NotificationFactory.channelId(context))
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(bundle.getString("title") ?: context.getString(R.string.app_name))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
        bundle.getString("media_attachment_url")?.let { url ->
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()?.let {
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).setSummaryText(message))
            }
        }
        Intent(context, MainActivity::class.java).let {
            it.putExtra("EXTRA_ADOBE_PUSH_MESSAGE", bundle)
            val requestCode = bundle.getString("_mId")?.toIntOrNull() ?: 0
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder
    }
}
