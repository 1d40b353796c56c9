/*
 * Runs a fingerprint dialog that either registers a new random pin, when
 * AppState.isFingerprintSetup() is true, or logs in with the stored pin, and shows each outcome as
 * a numbered status. onActivityCreated reads the mode given to the constructor and either acts at
 * once or, for RESULT_SUCCESS, prepares the switchers, starts the icon shake and then submits a
 * pin or starts a login attempt, depending on initialLayoutState. The callbacks onLoginSuccess and
 * onLoginError feed showStatus, which records currentStatus and updates visibility, text and icon.
 * The button handlers then read currentStatus to decide between retrying, dismissing and handing
 * control back through dispatchResult.
 */
package com.dalribex.login.fingerprintlogin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.dalribex.R;
import com.dalribex.login.BaseLoginFragment;

import state.AppState;
import app.session.AuthFacade;
import di.FragmentInjector;
import pinning.NetworkUtils;
import util.AnimationUtils2;
import util.DimensionUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.inject.Inject;

public class FingerprintNativeImplLoginDialogFragment extends BaseLoginFragment {

	/**
	 * Injected in injectDependencies and used only to log analytics events with a label and the
	 * ga_fingerprint_cd3 string.
	 */
	@Inject
	AuthFacade analyticsTracker;

	/**
	 * The four default views are a subset of the seven status views, so status 42 can hide the
	 * larger list and then re-show just these four.
	 */
	@BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.button_fingerprint_positive})
	protected List<View> mDefaultDialogViews;
	@BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.image_fingerprint_icon, R.id.text_fingerprint_status, R.id.button_fingerprint_negative, R.id.button_fingerprint_positive})
	protected List<View> mStatusDialogViews;

	@BindView(R.id.fingerprint_container)
	protected RelativeLayout mFingerprintContainerLayout;
	@BindView(R.id.text_fingerprint_dialog_title)
	protected TextView mFingerprintTitleText;
	@BindView(R.id.text_fingerprint_dialog_content)
	protected TextView mFingerprintContentText;
	@BindView(R.id.button_fingerprint_positive)
	protected TextView mFingerprintPositiveButton;
	@BindView(R.id.button_fingerprint_negative)
	protected TextView mFingerprintNegativeButton;
	@BindView(R.id.progress_bar_fingerprint_dialog)
	protected ProgressBar mFingerprintProgressBar;

	/**
	 * Both switchers get their child views from setupSwitcherFactories; until then
	 * getCurrentView() returns null and the colour casts in showStatus cannot run.
	 */
	@BindView(R.id.image_fingerprint_icon)
	protected ImageSwitcher mFingerprintStatusIcon;
	@BindView(R.id.text_fingerprint_status)
	protected TextSwitcher mFingerprintStatusText;

	/**
	 * Chosen by the two-argument constructor and compared with the FingerprintLoginHandler result
	 * constants in onActivityCreated; it stays 0 when the framework recreates the fragment through
	 * the no-arg constructor.
	 */
	int mode = 0;
	Bundle savedBundle;

	/**
	 * Last status passed to showStatus, or 0 before any; the positive-button paths branch on it.
	 */
	private int currentStatus;
	/**
	 * Kept in a field so the end listener can restart the same set.
	 */
	private AnimatorSet animatorSet;

	/**
	 * Counts starts of animatorSet; the end listener compares it with 3 to stop repeating.
	 */
	private int animationStartCount;

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public FingerprintNativeImplLoginDialogFragment() {
	}

	/**
	 * Stores the bundle and mode for onCreate and onActivityCreated, and makes the dialog
	 * non-cancellable so back presses and outside taps cannot dismiss it.
	 */
	public FingerprintNativeImplLoginDialogFragment(Bundle savedBundle, int mode) {
		this.savedBundle = savedBundle;
		this.mode = mode;
		setArguments(savedBundle);
		setCancelable(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// In the login flow, every resume starts a fresh login attempt with the stored pin.
		if (!AppState.isFingerprintSetup()) {
			startLoginAttempt();
		}
	}

	@Override
	public void onGenericError() {
		// The login flow retries first, so startLoginAttempt may set status 60; the showStatus
		// call after it then leaves the error view on screen.
		if (!AppState.isFingerprintSetup()) {
			startLoginAttempt();
		}
		showStatus(51, "GENERIC_ERROR");

	}

	@Override
	protected void injectDependencies(FragmentInjector fragmentInjector) {
		fragmentInjector.inject(this);
	}


	@Override
	protected void dispatchResult(Boolean hasNewActiveSession, Boolean shouldVisitEntityStore, Boolean goBackToLogin, boolean dismiss) {
		super.dispatchResult(hasNewActiveSession, shouldVisitEntityStore, goBackToLogin, dismiss);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With currentStatus still 0, handlePositiveAction takes its last branch here: it logs the
		// use-password click and dispatches with dismiss true, unless there is no network.
		if (mode == FingerprintLoginHandler.RESULT_NEGATIVE) {
			handlePositiveAction();
		} else if (mode == FingerprintLoginHandler.RESULT_CANCELED) {
			onCancel();
		} else if (mode == FingerprintLoginHandler.RESULT_LOCKOUT) {
			// Setting 42 first makes handlePositiveAction dismiss the dialog (when online) before
			// the result is dispatched with dismiss false.
			setStatus(42);
			handlePositiveAction();
			dispatchResult(true, false, true, false);
		} else if (mode == FingerprintLoginHandler.RESULT_SUCCESS) {
			// The factories must be set before setStatus, because showStatus casts the text
			// switcher's current view to a TextView.
			setupSwitcherFactories();
			startIconAnimation();
			// 30 and 40 have no case in updateViewVisibility or updateViewText, so this only
			// records currentStatus and leaves the layout as inflated.
			setStatus(initialLayoutState);

			switch (initialLayoutState) {
				// 30 registers a new pin and 40 logs in with the stored one; any other value only
				// shows the initial layout and icon animation.
				case 30:
					if (!NetworkUtils.isConnected()) {
						showStatus(51, "NO_INTERNET_CONNECTION");
						return;
					}

					submitNewPin();
					break;
				case 40:
					startLoginAttempt();
			}
		}
	}

	@Override
	public void onLoginSuccess() {
		// The active login type is recorded before the success view and before the base class
		// handles the success.
		getLoginSettings().setActiveLoginType("fingerprint");
		setStatus(31);
		super.onLoginSuccess();
		// The label is the first-setup string only while consumeUserFirstFingerprintLoginSetup()
		// returns true, otherwise an empty string.
		String setup = getLoginSettings().consumeUserFirstFingerprintLoginSetup() ? getString(R.string.ga_first_setup_label) : "";
		this.analyticsTracker.logEvent("completed touch set up",
				setup,
				getString(R.string.ga_fingerprint_cd3));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setArguments(savedBundle);
		setCancelable(false);
		setShowsDialog(true);
		// DialogFragment applies the style when it builds the dialog, so setStyle has to be called
		// in onCreate, before onCreateDialog.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
	}

	@Override
	public void onLoginError(String errorCode) {
		if (errorCode != null && !AppState.isFingerprintSetup()) {
			isRetryableError(errorCode);
		}

		// A null code goes to the generic path, because showStatus(51, ...) and isRetryableError
		// need a non-null code.
		if (errorCode == null) {
			onGenericError();
			return;
		}

		showStatus(51, errorCode);

		// In the login flow these two codes end the fingerprint attempt: the result is dispatched
		// with goBackToLogin false and dismiss false.
		if (errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED")) {
			if (!AppState.isFingerprintSetup()) {
				dispatchResult(true, false, false, false);
			}
			this.analyticsTracker.logEvent("submission error",
					getString(R.string.ga_fingerprint_label),
					getString(R.string.ga_fingerprint_cd3));
		} else {
			// Every other code is logged as blocked, with the event name depending on the flow and
			// the error code as the label.
			this.analyticsTracker.logEvent(AppState.isFingerprintSetup() ? "touch set up blocked" : "touch login blocked",
					errorCode,
					getString(R.string.ga_fingerprint_cd3));
		}
	}

	@OnClick
	protected void onNegativeButtonClicked() {
		// Setup flow stays off the login screen (false); login flow returns to it (true). The
		// dialog is dismissed either way.
		boolean goBackToLogin = !AppState.isFingerprintSetup();
		dispatchResult(false, false, goBackToLogin, true);
	}

	@OnClick
	protected void onPositiveButtonClicked() {
		// The network check runs first, so offline taps always show the no-connection error,
		// whatever the current status.
		if (!NetworkUtils.isConnected()) {
			showStatus(51, "NO_INTERNET_CONNECTION");
			return;
		}

		// Retry in the setup flow: after an error or from status 30 a new random pin replaces the
		// old one instead of resending it.
		if (AppState.isFingerprintSetup()
				&& (currentStatus == 51 || currentStatus == 30)) {
			setStatus(initialLayoutState);
			submitNewPin();
			return;
		}

		// 31 (activated) and 42 (sensor disabled) are final states, so the positive button only
		// closes the dialog.
		if (currentStatus == 31 || currentStatus == 42) {
			dismiss();
		} else {
			this.analyticsTracker.logEvent("clicked",
					getString(R.string.ga_use_password_fingerprint_label),
					getString(R.string.ga_fingerprint_cd3));
			dispatchResult(true, false, true, true);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
	}

	private void setupSwitcherFactories() {
		// setFactory adds two child views, and a ViewSwitcher throws IllegalStateException when a
		// third is added, so the factory is only set while the switcher is still empty.
		if (mFingerprintStatusIcon.getCurrentView() == null) {
			mFingerprintStatusIcon.setFactory(this::createStatusIconView);
			// Sets a 250-unit fade from 0 to 1 on the switcher, used when its image or text
			// changes.
			AnimationUtils2.setFadeAnimation(mFingerprintStatusIcon, 0, 1, 250);
		}

		if (mFingerprintStatusText.getCurrentView() == null) {
			mFingerprintStatusText.setFactory(this::createStatusTextView);
			AnimationUtils2.setFadeAnimation(mFingerprintStatusText, 0, 1, 250);
		}
	}

	// Status codes: 31 activated, 41 not recognised, 42 sensor disabled, 51 error, 60 waiting for response
	private void updateViewVisibility(int status, String error) {
		switch (status) {
			case 51:
				// For 51, error must be non-null because isRetryableError calls equals on it.
				mFingerprintProgressBar.setVisibility(View.GONE);
				ViewCollections.set(mStatusDialogViews, viewSetter, View.VISIBLE);
				// In the setup flow a non-retryable code such as ACCOUNT_LOCKED hides the positive
				// button, leaving only the negative one.
				if (AppState.isFingerprintSetup() && !isRetryableError(error)) {
					mFingerprintPositiveButton.setVisibility(View.GONE);
				}
				break;
			case 41:
				ViewCollections.set(mStatusDialogViews, viewSetter, View.VISIBLE);
				break;
			case 31:
				mFingerprintProgressBar.setVisibility(View.GONE);
				ViewCollections.set(mStatusDialogViews, viewSetter, View.VISIBLE);
				// The activated view keeps the title, icon, status text and positive button, and
				// hides the content and negative button.
				mFingerprintContentText.setVisibility(View.GONE);
				mFingerprintNegativeButton.setVisibility(View.GONE);
				break;
			case 60:
				// The whole fingerprint container is replaced by the spinner while the server call
				// is in flight.
				mFingerprintContainerLayout.setVisibility(View.GONE);
				mFingerprintProgressBar.setVisibility(View.VISIBLE);
				break;
			case 42:
				// Order matters: hiding the seven status views and then showing the four defaults
				// leaves the icon, status text and negative button hidden.
				ViewCollections.set(mStatusDialogViews, viewSetter, View.GONE);
				ViewCollections.set(mDefaultDialogViews, viewSetter, View.VISIBLE);
				mFingerprintProgressBar.setVisibility(View.GONE);
				// Clearing the switcher animations stops any fade still running on the hidden
				// views.
				mFingerprintStatusIcon.clearAnimation();
				mFingerprintStatusText.clearAnimation();
				break;
			default:
		}
	}

	private void updateViewText(int status, String error) {
		switch (status) {
			case 51:
				mFingerprintTitleText.setText(AppState.isFingerprintSetup()
						? R.string.setup_fingerprint_title
						: R.string.login_fingerprint_title);
				mFingerprintContentText.setText(getErrorContentMessage(error));
				mFingerprintStatusText.setText(getErrorStatusMessage(error));
				// Setup flow: a retryable code relabels the positive button as retry; otherwise
				// the negative button becomes OK, matching the hidden positive button.
				if (AppState.isFingerprintSetup() && isRetryableError(error)) {
					mFingerprintPositiveButton.setText(R.string.action_retry);
				} else if (AppState.isFingerprintSetup()) {
					mFingerprintNegativeButton.setText(R.string.login_button_ok);
				}
				break;
			case 31:
				mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
				mFingerprintStatusText.setText(getString(R.string.login_fingerprint_success_activated_status));
				mFingerprintPositiveButton.setText(R.string.login_button_ok);
				break;
			case 41:
				mFingerprintStatusText.setText(getString(R.string.login_fingerprint_not_recognised_status));
				break;
			case 42:
				mFingerprintTitleText.setText(R.string.login_fingerprint_error_title);
				// Joins the two sensor messages with the two-newline format string, giving "sensor
				// text", a blank line, then "menu text".
				mFingerprintContentText.setText(String.format(getString(R.string.two_newlines_between_strings),
						getString(R.string.login_fingerprint_sensor_disable),
						getString(R.string.login_fingerprint_go_to_az_menu)));
				mFingerprintPositiveButton.setText(R.string.login_button_ok);
				break;
			default:
		}
	}

	private void setStatus(int status) {
		// Passes a null error, so it suits only statuses whose branches ignore the code; 51 needs
		// showStatus with a real code.
		showStatus(status, null);
	}

	private void showStatus(int status, String error) {
		// Stored before any view change so button handlers see the new status even if a later view
		// call fails.
		currentStatus = status;

		updateViewVisibility(status, error);
		// Status 60 only swaps the container for the progress bar, so no text is changed.
		if (status != 60) {
			updateViewText(status, error);
		}

		switch (status) {
			case 31:
				// Assumes setupSwitcherFactories has run: the cast reads the TextView made by
				// createStatusTextView.
				mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
				((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(requireDialog().getContext(),
						R.color.fingerprint_success_color));
				break;
			// 41 and 51 share the error icon and error colour.
			case 41:
			case 51:
				mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
				((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(requireDialog().getContext(),
						R.color.fingerprint_status_error_color));
				break;
			default:
		}
	}

	/**
	 * A switch on a String throws NullPointerException on null, so callers pass a code. Unknown
	 * codes, including "GENERIC_ERROR", fall through to the generic text. Each code maps to a
	 * setup or a login string depending on AppState.isFingerprintSetup().
	 */
	private CharSequence getErrorContentMessage(String errorCode) {
		switch (errorCode) {
			case "NO_INTERNET_CONNECTION":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_no_connection_error_content)
						: getString(R.string.login_fingerprint_no_connection_error_content);
			case "UNAUTHORIZED_ACCOUNT":
				return AppState.isFingerprintSetup()
						? String.format(getString(R.string.setup_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name))
						: String.format(getString(R.string.login_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name));
			case "UNRECOGNIZED_DEVICE":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_unrecognized_device_error_content)
						: getString(R.string.login_fingerprint_unrecognized_device_error_content);
			case "INTERNAL_ERROR":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_internal_error_content)
						: getString(R.string.login_fingerprint_internal_error_content);
			case "INVALID_USERNAME":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_username_error_content)
						: getString(R.string.login_fingerprint_invalid_username_error_content);
			case "ACCOUNT_LOCKED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_account_locked_error_content)
						: getString(R.string.login_fingerprint_account_locked_error_content);
			case "ACCOUNT_PENDING_PASSWORD_CHANGE":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_password_change_error_content)
						: getString(R.string.login_fingerprint_password_change_error_content);
			case "INVALID_SESSION":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_session_error_content)
						: getString(R.string.login_fingerprint_invalid_session_error_content);
			case "SESSION_MISMATCH":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_session_mismatch_error_content)
						: getString(R.string.login_fingerprint_session_mismatch_error_content);
			case "EXPIRED_PIN_FOUND":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_expired_error_content)
						: getString(R.string.login_fingerprint_expired_error_content);
			case "PIN_DELETED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_deleted_error_content)
						: getString(R.string.login_fingerprint_deleted_error_content);
			case "INCORRECT_PIN":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_incorrect_error_content)
						: getString(R.string.login_fingerprint_incorrect_error_content);
			case "INVALID_PIN":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_error_content)
						: getString(R.string.login_fingerprint_invalid_error_content);
			case "INPUT_VALIDATION_ERROR":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_input_validation_error_content)
						: getString(R.string.login_fingerprint_input_validation_error_content);
			case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_threshold_exceeded_error_content)
						: getString(R.string.login_fingerprint_threshold_exceeded_error_content);
			default:
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_generic_error_content)
						: getString(R.string.login_fingerprint_generic_error_content);
		}
	}

	/**
	 * Mirrors getErrorContentMessage but returns the short status line; here UNAUTHORIZED_ACCOUNT
	 * is not formatted with entity_name. A null code throws NullPointerException from the String
	 * switch.
	 */
	private CharSequence getErrorStatusMessage(String errorCode) {
		switch (errorCode) {
			case "NO_INTERNET_CONNECTION":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_no_connection_error_status)
						: getString(R.string.login_fingerprint_no_connection_error_status);
			case "UNAUTHORIZED_ACCOUNT":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_unauthorized_account_error_status)
						: getString(R.string.login_fingerprint_unauthorized_account_error_status);
			case "UNRECOGNIZED_DEVICE":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_unrecognized_device_error_status)
						: getString(R.string.login_fingerprint_unrecognized_device_error_status);
			case "INTERNAL_ERROR":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_internal_error_status)
						: getString(R.string.login_fingerprint_internal_error_status);
			case "INVALID_USERNAME":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_username_error_status)
						: getString(R.string.login_fingerprint_invalid_username_error_status);
			case "ACCOUNT_LOCKED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_account_locked_error_status)
						: getString(R.string.login_fingerprint_account_locked_error_status);
			case "ACCOUNT_PENDING_PASSWORD_CHANGE":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_password_change_error_status)
						: getString(R.string.login_fingerprint_password_change_error_status);
			case "INVALID_SESSION":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_session_error_status)
						: getString(R.string.login_fingerprint_invalid_session_error_status);
			case "SESSION_MISMATCH":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_session_mismatch_error_status)
						: getString(R.string.login_fingerprint_session_mismatch_error_status);
			case "EXPIRED_PIN_FOUND":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_expired_error_status)
						: getString(R.string.login_fingerprint_expired_error_status);
			case "PIN_DELETED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_deleted_error_status)
						: getString(R.string.login_fingerprint_deleted_error_status);
			case "INCORRECT_PIN":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_incorrect_error_status)
						: getString(R.string.login_fingerprint_incorrect_error_status);
			case "INVALID_PIN":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_invalid_error_status)
						: getString(R.string.login_fingerprint_invalid_error_status);
			case "INPUT_VALIDATION_ERROR":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_input_validation_error_status)
						: getString(R.string.login_fingerprint_input_validation_error_status);
			case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_threshold_exceeded_error_status)
						: getString(R.string.login_fingerprint_threshold_exceeded_error_status);
			default:
				return AppState.isFingerprintSetup()
						? getString(R.string.setup_fingerprint_generic_error_status)
						: getString(R.string.login_fingerprint_generic_error_status);
		}
	}

	private void startIconAnimation() {
		animatorSet = new AnimatorSet();

		// A shake of 5 dp, converted to pixels by DimensionUtils.dp, followed by a 100-unit move
		// back to translation 0.
		int distance = DimensionUtils.dp(5);
		ObjectAnimator up = AnimationUtils2.createShakeAnimator(mFingerprintStatusIcon, distance, 70, 30);
		ObjectAnimator down = AnimationUtils2.createTranslationAnimator(mFingerprintStatusIcon, 0, 100);
		// Playing up before down makes each run shake and then settle the icon at its resting
		// position.
		animatorSet.play(up).before(down);

		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// On the first call the count goes 1, 2, 3 across three starts, and the third end
				// sees 3 and stops, so the shake plays three times.
				if (animationStartCount < 3) {
					animatorSet.start();
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Counting on start rather than end means the restart in onAnimationEnd is already
				// counted when the next end fires.
				animationStartCount++;
			}
		});
		animatorSet.start();
	}

	private void submitNewPin() {
		// SecureRandom gives an unpredictable pin; nextInt(1000000) returns 0 to 999999.
		Random rand = new SecureRandom();
		int bound = 1000000;
		// Zero-pads to six digits, for example 4271 becomes "004271"; Locale.US keeps the digits
		// ASCII, since Formatter localises digits for %d.
		String pin = String.format(Locale.US, "%06d", rand.nextInt(bound));
		// The pin is saved before authenticate so a later startLoginAttempt can read it back with
		// getPin().
		getLoginSettings().setPin(pin);
		getFingerprintService().authenticate(pin);
	}

	private void startLoginAttempt() {
		// Offline attempts skip the server call and show the no-connection error instead of the
		// spinner.
		if (!NetworkUtils.isConnected()) {
			showStatus(51, "NO_INTERNET_CONNECTION");
			return;
		}

		// The spinner status is set before the call so the waiting view is up when a callback
		// replaces it.
		setStatus(60);
		getFingerprintService().loginWithPin(getLoginSettings().getPin(), currentWebviewUrl);
	}

	/**
	 * Codes left out, such as UNAUTHORIZED_ACCOUNT, INVALID_USERNAME, ACCOUNT_LOCKED,
	 * ACCOUNT_PENDING_PASSWORD_CHANGE and any unknown code, count as final. A null code throws
	 * NullPointerException.
	 */
	private boolean isRetryableError(String errorCode) {
		return errorCode.equals("INCORRECT_PIN")
				|| errorCode.equals("EXPIRED_PIN_FOUND")
				|| errorCode.equals("SESSION_MISMATCH")
				|| errorCode.equals("PIN_DELETED")
				|| errorCode.equals("INVALID_SESSION")
				|| errorCode.equals("INTERNAL_ERROR")
				|| errorCode.equals("INPUT_VALIDATION_ERROR")
				|| errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
				|| errorCode.equals("NO_INTERNET_CONNECTION")
				|| errorCode.equals("UNRECOGNIZED_DEVICE")
				|| errorCode.equals("GENERIC_ERROR")
				|| errorCode.equals("INVALID_PIN");

	}

	/**
	 * ButterKnife Setter that applies the given visibility to each view in a list; the index
	 * argument is not used.
	 */
	private final Setter<View, Integer> viewSetter = (v, visibility, index) -> v.setVisibility(visibility);

	private View createStatusIconView() {
		ImageView imageView =  new ImageView(getContext());
		// ImageSwitcher is a FrameLayout, so FrameLayout params let the icon fill the switcher.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		return imageView;
	}

	private View createStatusTextView() {
		// Must stay a TextView, because showStatus casts the current view to TextView to set its
		// colour.
		return new TextView(getContext());
	}

	public void onCancel() {
		// Same result as the negative button: the dialog is dismissed, and only the login flow
		// goes back to the login screen.
		boolean goBackToLogin = !AppState.isFingerprintSetup();
		dispatchResult(false, false, goBackToLogin, true);
	}

	/**
	 * Same branching as onPositiveButtonClicked. In the setup flow, status 51 or 30 restores the
	 * initial layout and registers a new pin. Status 31 or 42 goes to L2. Anything else logs the
	 * use-password click and calls dispatchResult(true, false, true, true).
	 */
	public void handlePositiveAction() {
		// Each path in this method depends on currentStatus being set by showStatus before it is
		// called, as the lockout branch in onActivityCreated does with setStatus(42).
		if (!NetworkUtils.isConnected()) {
			showStatus(51, "NO_INTERNET_CONNECTION");
			return;
		}

		if (AppState.isFingerprintSetup()
				&& (currentStatus == 51 || currentStatus == 30)) {
			// Restoring initialLayoutState (30 in the setup flow) before submitNewPin means a
			// second press during the same attempt regenerates the pin again.
			setStatus(initialLayoutState);
			submitNewPin();
			return;
		}

		if (currentStatus == 31 || currentStatus == 42) {
			dismiss();
		} else {
			this.analyticsTracker.logEvent("clicked",
					getString(R.string.ga_use_password_fingerprint_label),
					getString(R.string.ga_fingerprint_cd3));
			// dispatchResult(true, false, true, true) asks for a new active session, returns to
			// the login screen and dismisses the dialog.
			dispatchResult(true, false, true, true);
		}
	}


}
