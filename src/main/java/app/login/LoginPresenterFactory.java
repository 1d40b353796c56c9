/*
 * Builds a LoginFlowPresenter from three providers. It reads each provider on every get call, so
 * each call returns a new presenter with its analytics and preferences already injected.
 */
package app.login;

import android.app.Activity;

import app.session.AppPreferences;
import app.session.AuthFacade;

import javax.inject.Provider;

public final class LoginPresenterFactory implements Provider {
	private final Provider<Activity> activity;
	private final Provider<AuthFacade> analytics;
	private final Provider<AppPreferences> loginPrefs;

	public LoginPresenterFactory(Provider<Activity> activity, Provider<AuthFacade> appPreferencesAnalyticsProvider, Provider<AppPreferences> appPreferencesProvider) {
		this.activity = activity;
		this.analytics = appPreferencesAnalyticsProvider;
		this.loginPrefs = appPreferencesProvider;
	}

	public static LoginPresenterFactory create(Provider<Activity> activity, Provider<AuthFacade> appPreferencesAnalyticsProvider, Provider<AppPreferences> appPreferencesProvider) {
		return new LoginPresenterFactory(activity, appPreferencesAnalyticsProvider, appPreferencesProvider);
	}

	@Override
	public LoginFlowPresenter get() {
		LoginFlowPresenter instance = new LoginFlowPresenter(activity.get());
		// Both injections run before the instance is returned, so callers of get never receive a
		// presenter with those fields still null.
		LoginInjector.injectAnalytics(instance, analytics.get());
		LoginInjector.injectLoginPrefs(instance, loginPrefs.get());
		return instance;
	}
}
