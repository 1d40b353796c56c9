/*
 * Assigns the analytics facade to ForceUpdateFragment's package-visible field from outside the
 * class.
 */
package com.dalribex.refactor.update;

import app.session.AuthFacade;

public final class ForceUpdateFragmentInjector {

  public static void setAnalytics(ForceUpdateFragment instance, AuthFacade analytics) {
    instance.analytics = analytics;
  }
}
