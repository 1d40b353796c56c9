/*
 * Activity built on WrapperActivity: injectGraph hands it to the injector, and onCreate then
 * attaches the wrapper fragment, checks for updates, and calls startOnboarding before stopSession
 * on the logger. Each onStart logs the current AppState under the "MainActivity" tag.
 */
package com.dalribex.ui;

import android.os.Bundle;

import app.session.AuthFacade;

import com.dalribex.wrapper.WrapperActivity;

import di.MainActivityInjector;

import state.AppState;

public final class MainActivity extends WrapperActivity {
  AuthFacade logger;

  @Override
  protected void injectGraph(MainActivityInjector activityComponent) {
    activityComponent.inject(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    attachWrapperFragment();
    checkForUpdates();
    logger.startOnboarding();
    logger.stopSession();
  }

  @Override protected void onStart() {
    super.onStart();
    logger.logMessage(
        "MainActivity",
        String.valueOf(AppState.getState())
    );
  }

  public AuthFacade getLogger() {
    return logger;
  }
}
