package com.dalribex.data.receiver;

import com.neolane.android.v1.NeolaneException;

import java.io.IOException;

import campaign.EventSender;
import timber.log.Timber;

/** Result of reporting a push open to Adobe Campaign: failures are logged, nothing is retried. */
final class NotificationOpenedListener implements EventSender.Callback {

  NotificationOpenedListener(PushNotificationsReceiver receiver) {
  }

  @Override
  public void onNeolaneError(NeolaneException e, Object state) {
    Timber.e(e);
  }

  @Override
  public void onIOError(IOException e, Object state) {
    Timber.e(e);
  }

  @Override
  public void onSuccess(String dataHash, Object state) {
  }
}
