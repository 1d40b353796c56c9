/*
 * Each queued intent fetches a token from the Instance ID API and saves it to the TokenStore taken
 * from the application component. An empty token is not saved, and an IOException is only printed,
 * so the stored token stays as it was.
 */
package com.dalribex.data.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.dalribex.MainApplication;
import com.dalribex.data.manager.TokenStore;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService {

  public GcmRegistrationIntentService() {
    super("GcmRegistrationIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    InstanceID instanceID = InstanceID.getInstance(this);
    TokenStore tokenStore = getTokenStore(getApplicationContext());
    try {
      String token =
          instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM",
              null);
      if (!token.isEmpty()) {
        tokenStore.saveToken(token);
      }
    } catch (IOException exc) {
      exc.printStackTrace();
    }
  }

  private TokenStore getTokenStore(Context context) {
    // The application context must be the MainApplication instance, or the cast throws
    // ClassCastException.
    return ((MainApplication) context).getComponent().getTokenStore();
  }
}
