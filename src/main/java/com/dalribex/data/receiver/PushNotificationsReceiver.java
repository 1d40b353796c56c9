package com.dalribex.data.receiver;

import android.content.Context;

import com.neolane.android.v1.b_2;
import com.dalribex.MainApplication;
import com.dalribex.core.push.PushSettingsStore;
import com.urbanairship.h;
import com.urbanairship.k;
import com.urbanairship.push.o;

public final class PushNotificationsReceiver extends h {

  @Override
  protected boolean a(Context context, k message) {
    // The message is stored before the id check, so it is kept even when the ids are missing.
    persistPushMessage(context, message.a());

    String deviceId = message.a().h().getString("_dId");
    String messageId = message.a().h().getString("_mId");

    // Both extras are required; Integer.valueOf throws NumberFormatException if "_mId" is not a
    // decimal integer.
    if (areIdsPresent(deviceId, messageId)) {
      b_2 neolaneV1Helper = new b_2(com.neolane.android.v1.a_2.b());
      neolaneV1Helper.a(Integer.valueOf(messageId), deviceId, new NotificationOpenedListener(this));
    }

    // Always false, whether or not the ids were present.
    return false;
  }

  private void persistPushMessage(Context context, o pushMessage) {
    final PushSettingsStore settingsStore = getPushSettingsStore(context);
    // Compared by equals, so a repeated message leaves the store untouched.
    if (!pushMessage.equals(settingsStore.getLastPushMessage())) {
      settingsStore.setLastPushMessage(pushMessage);
    }
  }

  private PushSettingsStore getPushSettingsStore(final Context context) {
    // The application context must be a MainApplication, or the cast throws.
    return ((MainApplication) context.getApplicationContext()).getComponent()
        .getPushSettingsStore();
  }

  private boolean areIdsPresent(String deviceId, String messageId) {
    return deviceId != null && messageId != null;
  }

}
