/*
 * When a push notification is opened, the receiver stores its message in the store returned by
 * getNavigation(). Then, if the push bundle carries both a device id and a message id, it reports
 * the open through an EventSender. The store write comes before the id check, so an opened message
 * is stored even when the open is not tracked.
 */
package com.dalribex.data.receiver;

import android.content.Context;

import app.web.PushEventsWrapper;
import campaign.Analytics;
import campaign.EventSender;
import com.dalribex.MainApplication;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

public final class PushNotificationsReceiver extends AirshipReceiver {

  @Override
  protected boolean onNotificationOpened(Context context, NotificationInfo message) {
    persistPushMessage(context, message.getMessage());

    // Both ids are read from the raw push bundle under "_dId" and "_mId", and Bundle.getString
    // gives null for an absent key.
    String deviceId = message.getMessage().getPushBundle().getString("_dId");
    String messageId = message.getMessage().getPushBundle().getString("_mId");

    if (areIdsPresent(deviceId, messageId)) {
      EventSender neolaneV1Helper = new EventSender(Analytics.getInstance());
      // messageId must parse as a decimal int, since a value such as "abc" makes Integer.valueOf
      // throw NumberFormatException.
      neolaneV1Helper.trackOpen(Integer.valueOf(messageId), deviceId, new NotificationOpenedListener(this));
    }

    return false;
  }

  private void persistPushMessage(Context context, PushMessage pushMessage) {
    final PushEventsWrapper settingsStore = getPushSettingsStore(context);
    // The store is written only when the message is not equal to the stored one, so opening the
    // same message again leaves the store as it is.
    if (!pushMessage.equals(settingsStore.getLastPushMessage())) {
      settingsStore.setLastPushMessage(pushMessage);
    }
  }

  private PushEventsWrapper getPushSettingsStore(final Context context) {
    return ((MainApplication) context.getApplicationContext()).getComponent()
        .getNavigation();
  }

  private boolean areIdsPresent(String deviceId, String messageId) {
    return deviceId != null && messageId != null;
  }

}
