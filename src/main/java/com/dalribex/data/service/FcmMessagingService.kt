package com.dalribex.data.service

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dalribex.MainApplication
import app.session.AppPreferences
import push.notification.getBadgeCount
import push.notification.hasBadgeNotification
import push.notification.PushNotificationPair
import adobe.AdobeNotificationFactory
import util.NotificationSportType
import com.urbanairship.push.fcm.AirshipFirebaseIntegration
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

class FcmMessagingService : FirebaseMessagingService(), CoroutineScope {

    companion object FcmMessagingServiceCompanion

    /**
     * launch runs on the main thread; the notification is built on Dispatchers.IO below.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    /**
     * Get settings manager.
     *
     * @return app preferences.
     */
    private fun getSettingsManager(context: Context) : AppPreferences {
        // The cast requires the application context; passing any other context throws
        // ClassCastException.
        return (context as MainApplication).component.appSession
    }

    /**
     * Convert messages to bundle
     *
     * @param remoteMessage the message to convert
     * @return the converted bundle
     */
    private fun toBundle(remoteMessage: RemoteMessage) : Bundle {
        val bundle = Bundle()
        val data = remoteMessage.data
        // Every data value is stored as a String; an empty data map gives an empty Bundle.
        for ((key, value) in data) {
            bundle.putString(key, value)
        }
        return bundle
    }

    /**
     * Called when message is received.
     *
     * Adobe messages (with delivery and message ids) are shown as notifications here.
     * Other push notifications are shown together with a badge notification,
     * all remaining messages are passed on.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val bundle = toBundle(remoteMessage)
        // Adobe
        val messageId = bundle.get("_mId")?.toString()
        val deliveryId = bundle.get("_dId")?.toString()
        val message = bundle.get("_msg")?.toString()
        // This branch runs only when both _dId and _mId are present, even if _msg is missing.
        if (NotificationSportType.areBothNonNull(deliveryId, messageId)) {
            message?.let {
                launch {
                    // create() may return null, and then nothing is posted.
                    val adobeNotification = async(Dispatchers.IO) {
                        val adobeNotificationBuilder =
                            AdobeNotificationFactory(this@FcmMessagingService, bundle).create()
                        adobeNotificationBuilder?.build()
                    }

                    withContext(Dispatchers.Main) {
                        val notification = adobeNotification.await().takeIf {
                            !messageId.isNullOrEmpty()
                        }
                        notification?.let {
                            // messageId becomes the notification id, so it must parse as an Int; a
                            // later message with the same id replaces the earlier one.
                            notificationManager.notify(Integer.valueOf(messageId!!), it)
                        }
                    }
                }
            }
            // Without _msg no notification is posted and a Throwable is passed on instead.
            if (message == null) Timber.e(Throwable("No message found in adobe payload."))
        } else {
            if (PushNotificationPair.hasPayload(remoteMessage)) {
                val (mainNotification, badgeNotification) = PushNotificationPair(applicationContext, remoteMessage).createNotifications()
                // The summary uses fixed id 1000 and is posted on N and above only if no badge
                // notification exists yet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!hasBadgeNotification(notificationManager)) {
                        notificationManager.notify(1000, mainNotification)
                    }
                }
                // Ids are offset from 1000 by the badge count, e.g. count 3 gives 1003, so
                // messages with different counts do not overwrite each other.
                notificationManager.notify(getBadgeCount(remoteMessage) + 1000, badgeNotification)
            } else {
                // Not a push notification built here, pass the message on.
                AirshipFirebaseIntegration.processMessageSync(this, remoteMessage)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Save the FCM token.
        getSettingsManager(applicationContext).setFcmToken(token)
        // Update token for uninstall tracking
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
