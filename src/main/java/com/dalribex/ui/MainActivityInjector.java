/*
 * Writes the given AuthFacade into the activity's package-private logger field, replacing any
 * earlier value.
 */
package com.dalribex.ui;

import app.session.AuthFacade;

/** Injector for {@link MainActivity}. */
public final class MainActivityInjector {
  public static void setLogger(MainActivity mainActivity, AuthFacade logger) {
    mainActivity.logger = logger;
  }
}
