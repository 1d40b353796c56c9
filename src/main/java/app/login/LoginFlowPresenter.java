/*
 * Decides when to offer faster fingerprint or PIN login after a password login, and starts the
 * matching login screen. The hosting activity doubles as the LoginNavigator that opens PIN or
 * fingerprint login. The injected preferences hold the active login type, the time of the last
 * prompt and the opt-out flag, and the injected facade receives analytics events.
 * onPasswordLoginSuccess checks whether a prompt is due and hands the device's login option to
 * LoginTypeRouter, which calls back into the show…Setup methods. Those open welcome dialogs whose
 * buttons lead to setup, a PIN login or a change-your-mind dialog.
 */
package app.login;

import android.app.Activity;

import app.auth.EvdeDexSession;
import app.dialog.ActivityDialogBuilder;
import app.session.AppPreferences;
import app.session.AuthFacade;

import com.dalribex.R;

import state.AppState;

import util.AppContext;
import app.content.Clock;

import java.util.concurrent.TimeUnit;

import dialogs.Dialog2;
import dialogs.JsResultCallback;

import logging.Logger;

public class LoginFlowPresenter implements LoginTypeRouter.LoginTypeActions {
	private final Activity activity;
	private final LoginNavigator navigator;

	/**
	 * Package-private so LoginInjector can assign it after construction; it stays null until then,
	 * so any method that reads preferences or logs analytics needs both injections done first.
	 */
	AppPreferences loginPrefs;
	AuthFacade analytics;

	private final LoginTypeRouter loginRouter;

	LoginFlowPresenter(Activity activity) {
		this.activity = activity;
		// The hosting activity must implement LoginNavigator, otherwise this cast throws
		// ClassCastException at construction.
		navigator = (LoginNavigator) activity;
		loginRouter = new LoginTypeRouter(this);
	}

	/**
	 * True only when the caller's flag is set and AppState has the login prompt enabled.
	 */
	private boolean isTouchIdAllowed(boolean checkVersion) {
		return checkVersion && AppState.isLoginPromptEnabled();
	}

	@Override
	public void showPinAndTouchSetup(boolean isRevealedFromSettings) {
		// Revealed from settings gives origin "settings" and from value 3, otherwise "post login"
		// and 2; that from value is passed on to whichever login screen the user picks in the
		// dialog.
		trackLoginFasterShown("pin and touch", isRevealedFromSettings ? "settings" : "post login");
		showFingerprintPinWelcome(isRevealedFromSettings ? 3 : 2);
		// Stamping the time restarts the interval that isLoginTimedOut measures, so a new prompt
		// is not due until the session timeout passes or an app session update is flagged.
		loginPrefs.setDateLastChangeYourMind(Clock.now());
	}

	@Override
	public void showTouchOnlySetup() {
		trackLoginFasterShown("touch only", "post login");
		showFingerprintWelcome(2);
		loginPrefs.setDateLastChangeYourMind(Clock.now());
	}

	@Override
	public void showPinOnlySetup() {
		trackLoginFasterShown("pin only", "post login");
		showPinWelcome(2);
		loginPrefs.setDateLastChangeYourMind(Clock.now());
	}

	//  Login State Methods

	public void trackLoginCompleted() {

		analytics.setVersionName(String.valueOf(AppState.getVersion()));

		// Only fingerprint and PIN log a completion event; "ssoPage" and any other type log
		// nothing beyond the version name set above.
		switch (loginPrefs.getActiveLoginType()) {
			case "fingerprint":
				analytics.logEventWithDetails(
						"completed login",
						activity.getString(R.string.ga_fingerprint_label),
						String.valueOf(AppState.getVersion()),
						activity.getString(R.string.ga_fingerprint_cd3)
				);
				break;
			case "pin":
				analytics.logEventWithDetails(
						"completed login",
						activity.getString(R.string.ga_pin_label),
						String.valueOf(AppState.getVersion()),
						activity.getString(R.string.ga_pin_cd3)
				);
				break;
			case "ssoPage": break;
		}
	}

	public void startLogin(String gaLabel) {

		switch (loginPrefs.getActiveLoginType()) {
			case ("fingerprint"):
				// Without fingerprint hardware the fingerprint type falls back to PIN login with
				// from 4, back value 0 and no label, and no started event is logged.
				if (AppContext.hasFingerprintHardware(activity.getApplicationContext())) {
					analytics.logEvent("started",
							activity.getString(R.string.ga_fingerprint_label),
							activity.getString(R.string.ga_fingerprint_cd3));
					navigator.startTouchLogin(1, 40, gaLabel);
				} else {
					navigator.startPinLogin(4, 0, null);
				}
				break;
			case ("pin"):
				navigator.startPinLogin(1, 20, gaLabel);
				break;
			// Any other type, "ssoPage" included, only reports an error and starts no login.
			default:
				Logger.reportError(new Throwable("Active login type code not supported: " +
						loginPrefs.getActiveLoginType()));
				break;
		}
	}

	/**
	 * A false argument declines setup: it opens PIN login through continueWithoutSetup and stamps
	 * the prompt time. Otherwise the device's login option picks the setup path, and option 3 does
	 * nothing.
	 */
	public void handlePostLogin(boolean b) {
		if (!b) {
			continueWithoutSetup();
			loginPrefs.setDateLastChangeYourMind(Clock.now());
			return;
		}

		switch (getLoginOption()) {
			case 0:
				showPinAndTouchSetup(true);
				break;
			case 1:
				navigator.startTouchLogin(3, 30, null);
				break;
			case 2:
				navigator.startPinLogin(3, 10, null);
				break;
			case 3:
				// neither fingerprint nor PIN login is available
				break;
		}
	}

	/**
	 * The dialog cannot be cancelled and has only an OK button, unless consumeFirstChangeYourMind
	 * returns false. In that case it gains a close button that opts out of future prompts, and the
	 * multiple-attempt label replaces the first-attempt one.
	 */
	private void showChangeYourMindDialog(CharSequence changeYourMindContent) {
		String label = formatResourceString(
				R.string.ga_change_your_mind_label,
				R.string.ga_change_your_mind_first_attempt_label);

		ActivityDialogBuilder dialog = new ActivityDialogBuilder(activity);
		dialog.configure()
				.title(R.string.login_change_your_mind_title)
				.content(changeYourMindContent)
				.cancelable(false)
				.positiveText(R.string.login_button_ok);
		if (!loginPrefs.consumeFirstChangeYourMind()) {
			label = formatResourceString(
					R.string.ga_change_your_mind_label,
					R.string.ga_change_your_mind_multiple_attempt_label);
			dialog.negativeText(R.string.login_change_your_mind_close)
					.onNegative((d, j) -> onChangeMindClicked(dialog, d, j));
		}

		dialog.show();
		// The "opened" event is logged after the dialog is shown, with the first-attempt or
		// multiple-attempt label.
		analytics.logEvent("opened", label, activity.getString(R.string.ga_login_faster_cd3));
	}

	private void trackLoginFasterShown(String loginOption, String origin) {
		// Example: with option "pin only" and origin "post login", both words are put into the
		// ga_login_faster format string to build the event label.
		String loginFasterLabel = String.format(activity.getResources().getString(R.string.ga_login_faster), loginOption, origin);
		analytics.logEvent("opened", loginFasterLabel, activity.getString(R.string.ga_login_faster_cd3));
	}

	/**
	 * All conditions must hold: a relogin is due, the passed flag and the app prompt setting allow
	 * it, the login is not in the background, the opt-out is not set and fingerprint is not the
	 * active type.
	 */
	public boolean shouldShowLoginPrompt(boolean isRevealedFromSettings, boolean isInLoginBackground) {
		return shouldPromptTouchId(isRevealedFromSettings, isInLoginBackground) && needsPinFallback();
	}

	private boolean isLoginTimedOut() {
		// Elapsed milliseconds since the last prompt are cut to whole seconds, so 90,999 ms counts
		// as 90 s and times out only when the session timeout is 90 s or less.
		long elapsedMillis = Clock.now() - loginPrefs.getDateLastChangeYourMind();
		return TimeUnit.SECONDS.convert(elapsedMillis, TimeUnit.MILLISECONDS) >= loginPrefs.getSessionTimeoutSeconds();
	}

	public boolean isReloginNeeded() {
		// A pending app session update makes a relogin due whatever the elapsed time.
		return loginPrefs.hasAppSessionUpdate()
				|| isLoginTimedOut();
	}

	private boolean needsPinFallback() {
		// False once the user has opted out through the change-your-mind dialog, or when
		// fingerprint is already the active login type.
		return !(loginPrefs.isDisableChangeYourMind() || loginPrefs.getActiveLoginType().equals("fingerprint"));
	}

	private boolean shouldPromptTouchId(boolean checkVersion, boolean isInLoginBackground) {
		return isReloginNeeded()
				&& isTouchIdAllowed(checkVersion) && !isInLoginBackground;
	}

	/** Shows the window's progress spinner while the page's native login runs. */
	public void setSpinnerVisible(boolean visible) {
		activity.setProgressBarIndeterminateVisibility(visible);
	}

	public void performLoginRoute() {
		// Same gate as needsPinFallback: nothing is routed when fingerprint is active or prompts
		// were disabled.
		if (!loginPrefs.getActiveLoginType().equals("fingerprint")
				&& !loginPrefs.isDisableChangeYourMind()) {
			loginRouter.routeLogin(getLoginOption(), loginPrefs.getActiveLoginType());
		}
	}

	public void onPasswordLoginSuccess() {
		analytics.logEvent("password - login success", null, null);
		// consumeUserFirstLogin runs on every password success, before the check, even when
		// EvdeDexSession reports a login in progress.
		boolean isfirstTimeLogin = loginPrefs.consumeUserFirstLogin();
		//Event is fired when the user performs password login.
		if (!EvdeDexSession.isLoginInProgress &&
				(isReloginNeeded() || isfirstTimeLogin)) {
			performLoginRoute();
			// Clearing the flag after routing leaves only the timeout to make the next relogin
			// due.
			loginPrefs.setHasAppSessionUpdate(false);
		}
	}
	// Dialog actions

	private void onChangeMindClicked(ActivityDialogBuilder dialog, Dialog2 dt, JsResultCallback w) {
		// Stores the opt-out that needsPinFallback and performLoginRoute check, so no further
		// setup prompts are routed.
		loginPrefs.setDisableChangeYourMind();
		analytics.logEvent("clicked", dialog.getContext().getString(R.string.ga_login_faster_label),
				dialog.getContext().getString(R.string.ga_login_faster_cd3));
	}

	private void onFingerprintSetupConfirmed(int from, Dialog2 dt, JsResultCallback w) {
		navigator.startTouchLogin(from, 30, null);
	}

	private void onFingerprintWelcomeClosed(Dialog2 dt, JsResultCallback w) {
		showChangeYourMindDialog(getChangeYourMindContent(1));
		loginPrefs.setDateLastChangeYourMind(Clock.now());
	}


	private void onTouchSetupStarted(int from, Dialog2 dt, JsResultCallback w) {
		analytics.logEvent("started touch set up",
				activity.getString(R.string.ga_fingerprint_label),
				activity.getString(R.string.ga_fingerprint_cd3));

		navigator.startTouchLogin(from, 30, null);
	}

	private void onPinSetupSkipped(int from, Dialog2 dt, JsResultCallback w) {
		navigator.startPinLogin(from, 10, null);
	}

	private void onFingerprintPinWelcomeClosed(int from, Dialog2 dt, JsResultCallback w) {
		// When opened from settings, closing skips the change-your-mind dialog. It opens PIN
		// login, stamps the time and logs the same opened event, choosing the label the same way
		// the dialog does.
		if (from == 3) {
			continueWithoutSetup();
			loginPrefs.setDateLastChangeYourMind(Clock.now());

			String label = formatResourceString(
					R.string.ga_change_your_mind_label,
					R.string.ga_change_your_mind_first_attempt_label);
			if (!loginPrefs.consumeFirstChangeYourMind()) {
				label = formatResourceString(
						R.string.ga_change_your_mind_label,
						R.string.ga_change_your_mind_multiple_attempt_label);
			}
			analytics.logEvent("opened", label, activity.getString(R.string.ga_login_faster_cd3));
			return;
		}

		// After a post-login close, the change-your-mind dialog shows the combined
		// fingerprint-and-PIN text.
		showChangeYourMindDialog(getChangeYourMindContent(0));
		loginPrefs.setDateLastChangeYourMind(Clock.now());
	}

	private void onPinWelcomeSetup(int from, Dialog2 dt, JsResultCallback w) {
		navigator.startPinLogin(from, 10, null);
	}

	private void onPinWelcomeDismissed(int from, Dialog2 dt, JsResultCallback w) {
		// When opened from settings nothing follows the dismissal; otherwise the PIN-only
		// change-your-mind text is shown.
		if (from != 3) {
			showChangeYourMindDialog(getChangeYourMindContent(2));
			loginPrefs.setDateLastChangeYourMind(Clock.now());
		}
	}

	// (Dialog) Helper Methods

	private void showFingerprintPinWelcome(int revealedFrom) {
		// The three buttons lead to fingerprint setup, PIN setup or close, and each handler
		// receives the from value captured here.
		new ActivityDialogBuilder(activity).configure()
				.title(R.string.login_fingerprint_pin_welcome_title)
				.content(R.string.login_fingerprint_pin_welcome_details)
				.cancelable(false)
				.positiveText(R.string.login_set_fingerprint_button)
				.negativeText(R.string.login_set_pin_button)
				.neutralText(R.string.login_fingerprint_pin_welcome_close_button)
				.onPositive((d, j) -> onTouchSetupStarted(revealedFrom, d, j))
				.onNegative((d, j) -> onPinSetupSkipped(revealedFrom, d, j))
				.onNeutral((d, j) -> onFingerprintPinWelcomeClosed(revealedFrom, d, j))
				.show();
	}

	private void showFingerprintWelcome(int revealedFrom) {
		new ActivityDialogBuilder(activity).configure()
				.title(R.string.login_fingerprint_welcome_title)
				.content(R.string.login_fingerprint_welcome_details)
				.cancelable(false)
				.positiveText(R.string.login_set_fingerprint_button)
				.negativeText(R.string.login_fingerprint_pin_welcome_close_button)
				.onPositive((d, j) -> onFingerprintSetupConfirmed(revealedFrom, d, j))
				.onNegative((d, j) -> onFingerprintWelcomeClosed(d, j))
				.show();
	}

	private void showPinWelcome(int revealedFromSettings) {
		new ActivityDialogBuilder(activity)
				.configure()
				.title(R.string.login_pin_welcome_title)
				.content(R.string.login_pin_welcome_details)
				.cancelable(false)
				.positiveText(R.string.login_set_pin_button)
				.negativeText(R.string.login_pin_activate_close_button)
				.onPositive((d, j) -> onPinWelcomeSetup(revealedFromSettings, d, j))
				.onNegative((d, j) -> onPinWelcomeDismissed(revealedFromSettings, d, j))
				.show();
	}

	private void continueWithoutSetup() {
		// Opens PIN login with from 3, back value 0 and no label; both handlePostLogin(false) and
		// the settings close path use it.
		navigator.startPinLogin(3, 0, null);
	}

	/**
	 * Values 0, 1 and 2 select the fingerprint-and-PIN, fingerprint-only and PIN-only text; any
	 * other value yields null.
	 */
	private CharSequence getChangeYourMindContent(int option) {
		switch (option) {
			case 0:
				return activity.getString(R.string.login_change_your_mind_content_fingerprint_pin);

			case 1:
				return activity.getString(R.string.login_change_your_mind_content_fingerprint);

			case 2:
				return activity.getString(R.string.login_change_your_mind_content_pin);
		}
		return null;
	}

	private String formatResourceString(int formatRes, int labelRes) {
		// The label string is the single argument put into the format string, as with the
		// change-your-mind format and the first- or multiple-attempt label.
		return String.format(activity.getString(formatRes), activity.getString(labelRes));
	}

	/**
	 * Hardware alone is not enough. With a fingerprint sensor, touch disabled and PIN enabled the
	 * result is 2; with neither feature enabled it is 3 whatever the hardware.
	 */
	private int getLoginOption() {
		// do user have HW +App has enabled Touch + App has enabled PIN
		if (AppContext.hasFingerprintHardware(activity.getApplicationContext())
				&& AppState.isFeatureEnabled("canShowTouchId")
				&& AppState.isFeatureEnabled("canShowPinLogin")) {
			return 0;
			// do user have HW +App has enabled Touch
		} else if (AppContext.hasFingerprintHardware(activity.getApplicationContext())
				&& AppState.isFeatureEnabled("canShowTouchId")) {
			return 1;
			// app has enabled PIN / no touch support
		} else if (AppState.isFeatureEnabled("canShowPinLogin"))
			return 2;
		// last ditch if both Touch and PIN are off
		else
			return 3;
	}

	/**
	 * Implemented by the hosting activity. The callers here pass from values 1 to 4 and pass
	 * backDispatcherFrom through unchanged, and gaLabel may be null.
	 */
	public interface LoginNavigator {
		void startPinLogin(int from, int backDispatcherFrom, String gaLabel);

		void startTouchLogin(int from, int backDispatcherFrom, String gaLabel);
	}
}
