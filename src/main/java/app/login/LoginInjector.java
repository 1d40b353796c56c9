/*
 * Assigns the analytics facade and the preferences to a LoginFlowPresenter's package-private
 * fields after construction; both must run before the presenter's login methods are called.
 */
package app.login;

import app.session.AppPreferences;
import app.session.AuthFacade;

public final class LoginInjector {
	public static void injectAnalytics(LoginFlowPresenter instance, AuthFacade appPreferencesAnalytics) {
		instance.analytics = appPreferencesAnalytics;
	}

	public static void injectLoginPrefs(LoginFlowPresenter instance, AppPreferences appPreferences) {
		instance.loginPrefs = appPreferences;
	}
}
