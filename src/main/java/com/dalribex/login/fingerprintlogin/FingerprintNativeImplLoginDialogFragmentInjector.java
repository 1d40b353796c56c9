/*
 * Assigns the analytics facade to the native fingerprint dialog fragment's field from outside that
 * class.
 */
package com.dalribex.login.fingerprintlogin;

import app.session.AuthFacade;

public final class FingerprintNativeImplLoginDialogFragmentInjector {

  public static void setAnalytics(FingerprintNativeImplLoginDialogFragment instance, AuthFacade analytics) {
    instance.analyticsTracker = analytics;
  }
}
