package com.dalribex.data.service

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import sdk.core.MessagingSdk

class FirebaseRegistrationIntentService : IntentService(FirebaseRegistrationIntentService::class.java.simpleName) {

    /**
     * Use a synchronous task to request an FCM token from Firebase.
     *
     * @return FCM token, or null if unable to get.
     */
    private fun getFcmToken(): String? {
        // Tasks.await blocks, which onHandleIntent allows because it runs on a worker thread; any
        // failure yields null, and then registration is skipped.
        return try {
            Tasks.await(FirebaseMessaging.getInstance().token)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Register the current device's token for push messages.
     */
    override fun onHandleIntent(intent: Intent?) {
        getFcmToken()?.let {
            MessagingSdk.registerForPushNotifications("YOUR_ACCOUNT_ID", it, "YOUR_APP_ID", null, null)
        }
    }
}
