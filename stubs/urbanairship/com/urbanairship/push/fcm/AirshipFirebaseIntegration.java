/*
 * Stand-in for the Firebase integration of the Airship push SDK, which no registry reachable here
 * serves. A push carrying an Airship alert is shown as a notification; any other push is dropped.
 */
package com.urbanairship.push.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public final class AirshipFirebaseIntegration {
    private static final String CHANNEL_ID = "airship";

    public static void processMessageSync(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        String alert = data.get(PushMessage.EXTRA_ALERT);
        if (alert == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(alert.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data.get(PushMessage.EXTRA_TITLE))
                .setContentText(alert)
                .setAutoCancel(true)
                .build());
    }
}
