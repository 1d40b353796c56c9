/*
 * Assigns the analytics facade to the reprint fingerprint dialog fragment's field from outside
 * that class.
 */
package com.dalribex.login.fingerprintlogin;

import app.session.AuthFacade;

public final class FingerprintReprintLoginDialogFragmentInjector {

  public static void setAnalytics(FingerprintReprintLoginDialogFragment instance, AuthFacade analytics) {
    instance.analyticsTracker = analytics;
  }
}
