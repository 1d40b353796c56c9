/*
 * Static setters that write the connectionState and settingsStore fields of a BaseActivity
 * directly, using package access from the same package.
 */
package com.dalribex.ui.base;

import app.session.AppPreferences;
import app.session.AuthFacade;

public final class BaseActivityInjector {
  public static void setConnectionState(BaseActivity baseActivity, AuthFacade connectionState) {
    baseActivity.connectionState = connectionState;
  }

  public static void setSettingsStore(BaseActivity baseActivity, AppPreferences settingsStore) {
    baseActivity.settingsStore = settingsStore;
  }
}
