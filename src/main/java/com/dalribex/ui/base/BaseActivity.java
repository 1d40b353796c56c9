/*
 * Base activity that injects its dependencies while its context is attached, applies the stored
 * locale, and shows a connection snackbar when the network drops. attachBaseContext runs
 * injectGraph before wrapping the context, so injected fields exist before onCreate. onPause stops
 * network monitoring and flags it for setup. onResume restarts monitoring, reports a lost
 * connection if offline, and then calls onReturnToForeground.
 */
package com.dalribex.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.di.ActivityModule;
import app.session.AppPreferences;
import app.session.AuthFacade;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalribex.R;

import di.MainActivityInjector;

import pinning.NetworkUtils;

import com.dalribex.MainApplication;
import com.dalribex.ui.common.widget.CustomSnackbar;

import util.LocaleUtils;

import org.jetbrains.annotations.NotNull;

public abstract class BaseActivity extends AppCompatActivity implements NetworkUtils.ConnectionListener {

  AuthFacade connectionState;
  AppPreferences settingsStore;

  @BindView(R.id.custom_snackbar_internet_connection)
  protected CustomSnackbar mSnackbar;

  private boolean resumed;
  private boolean stateSaved;
  /**
   * Starts true so the first onResume begins monitoring; onPause sets it back only if monitoring
   * was running.
   */
  private boolean needsSetup = true;

  protected abstract void injectGraph(MainActivityInjector activityComponent);

  public AppPreferences getSettingsStore() {
    return settingsStore;
  }

  public boolean isInForeground() {
    return resumed;
  }

  public boolean isStateSaved() {
    return stateSaved;
  }

  private void hideSnackbar() {
    mSnackbar.showEstablished();
  }

  private void showSnackbar() {
    mSnackbar.show(connectionState);
  }

  @Override
  protected void attachBaseContext(Context baseContext) {
    // The application context must be the MainApplication; any other type throws ClassCastException.
    MainApplication application = (MainApplication) baseContext.getApplicationContext();

    MainActivityInjector activityComponent = application.getComponent().createActivityInjector(
        new ActivityModule(this));

    // Injection must run here, before the locale lookup below reads settingsStore.
    injectGraph(activityComponent);

    super.attachBaseContext(LocaleUtils.wrapContext(baseContext,
        LocaleUtils.createLocale(settingsStore.getLocaleCode())));
  }

  @Override
  public void onConnectionLost() {
    // Posted to the UI thread because the snackbar is a view.
    runOnUiThread(() -> showSnackbar());
  }

  @Override
  public void onConnectionRestored() {
    // Acts only when the snackbar is visible, so a restore without an earlier loss leaves it
    // unchanged.
    if (mSnackbar.getVisibility() == View.VISIBLE) {
      runOnUiThread(() -> hideSnackbar());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
    if (NetworkUtils.isMonitoring()) {
      NetworkUtils.stopMonitoring();
      needsSetup = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    stateSaved = false;
    resumed = true;
    if (needsSetup) {
      NetworkUtils.startMonitoring(this, this);
      NetworkUtils.refresh();
      needsSetup = false;
    }
    // Checked on every resume, not only after setup, so a connection lost while paused still shows
    // the snackbar.
    if (!NetworkUtils.isConnected()) {
      onConnectionLost();
    }
    onReturnToForeground();
  }

  /** Runs on every resume, after the connection checks. */
  protected void onReturnToForeground() {
  }

  /** A fragment transaction failed because the state was already saved. */
  protected void onStateLost() {
  }

  @Override
  protected void onSaveInstanceState(@NotNull final Bundle outState) {
    // Cleared again in onResume, so isStateSaved reports true from saving state until the next
    // resume.
    stateSaved = true;
    super.onSaveInstanceState(outState);
  }

  @Override
  public void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    // Binding after the layout is set is what fills mSnackbar; the layout must contain
    // custom_snackbar_internet_connection for the required lookup to succeed.
    ButterKnife.bind(this);
  }
}
