/*
 * Stand-in for the notification receiver of the Airship push SDK, which no registry reachable here
 * serves. On a notification-opened broadcast it hands the push to onNotificationOpened; when that
 * returns false the app's launcher activity is started, as the SDK does.
 */
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";

    public static class NotificationInfo {
        private final PushMessage message;

        NotificationInfo(PushMessage message) {
            this.message = message;
        }

        public PushMessage getMessage() {
            return message;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        if (!ACTION_NOTIFICATION_OPENED.equals(intent.getAction()) || bundle == null) return;
        if (!onNotificationOpened(context, new NotificationInfo(new PushMessage(bundle)))) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo);
}
