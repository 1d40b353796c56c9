/*
 * When a() runs, it starts GcmRegistrationIntentService to fetch and store a token, and it also
 * fetches a token itself. A non-null token goes with the application context to f.a().b, and any
 * Throwable goes to d.a.a_2.a.
 */
package com.dalribex.data.service;

import android.content.Intent;

import com.appsflyer.f;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.a_2;

public class GcmRefreshTokenService extends a_2 {

  @Override
  public void a() {
    Intent intent = new Intent(this, GcmRegistrationIntentService.class);
    startService(intent);
    try {
      String token = InstanceID.getInstance(getApplicationContext())
          .getToken("YOUR_GCM_SENDER_ID", "GCM", null);
      if (token != null) {
        f.a().b(getApplicationContext(), token);
      }
    } catch (Throwable t) {
      d.a.a_2.a(t, null);
    }
  }
}
