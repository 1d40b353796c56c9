/*
 * Runs a non-cancelable dialog that either enrols fingerprint login or signs the user in with a
 * fingerprint, using the Reprint library for the sensor and the presenter for the network login.
 * An enrolment pass makes a random six-digit PIN, stores it in the session manager and sends it to
 * the presenter. A login pass waits for a fingerprint, then logs in with that stored PIN. Every
 * screen change goes through applyState, which records currentState and then updates visibility,
 * texts, the icon and its colour. Button handlers, lifecycle callbacks and login results all
 * branch on currentState and on AppState.isFingerprintSetup(), which selects enrolment or login
 * wording and behaviour.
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

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.dalribex.R;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

import app.session.AuthFacade;

import com.dalribex.login.BaseLoginFragment;
import com.dalribex.login.PinLoginPresenter;

import di.FragmentInjector;

import state.AppState;

import pinning.NetworkUtils;

import util.AnimationUtils2;
import util.DimensionUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FingerprintReprintLoginDialogFragment extends BaseLoginFragment {

    /**
     * Used only for logEvent calls; every event passes the same ga_fingerprint_cd3 string as its
     * last argument.
     */
    AuthFacade analyticsTracker;

    @BindView(R.id.fingerprint_container) protected RelativeLayout mFingerprintContainerLayout;
    @BindView(R.id.progress_bar_fingerprint_dialog) protected ProgressBar mFingerprintProgressBar;
    @BindView(R.id.text_fingerprint_dialog_title) protected TextView mFingerprintTitleText;
    @BindView(R.id.text_fingerprint_dialog_content) protected TextView mFingerprintContentText;
    @BindView(R.id.button_fingerprint_positive) protected TextView mFingerprintPositiveButton;
    @BindView(R.id.button_fingerprint_negative) protected TextView mFingerprintNegativeButton;
    @BindView(R.id.text_fingerprint_status) protected TextSwitcher mFingerprintStatusText;
    @BindView(R.id.image_fingerprint_icon) protected ImageSwitcher mFingerprintStatusIcon;

    /**
     * Subset of mStatusDialogViews: the title, container, content and positive button, without the
     * status icon, status text and negative button.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.button_fingerprint_positive}) protected List<View> mDefaultDialogViews;
    /**
     * Full set of dialog views shown in the scanning, error and activated states.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.image_fingerprint_icon, R.id.text_fingerprint_status, R.id.button_fingerprint_negative, R.id.button_fingerprint_positive}) protected List<View> mStatusDialogViews;

    /**
     * ButterKnife applies this to each view in a list with the given visibility constant; the
     * index argument is ignored.
     */
    private final Setter<View, Integer> visibilitySetter = (view, integer, i) -> setViewVisibility(view, integer, i);

    /**
     * Built once in createShakeAnimation; its end listener restarts it until shakeCount reaches 3.
     */
    private AnimatorSet shakeAnimator;
    private int shakeCount;
    // 30 activate, 31 activated, 40 scanning, 41 not recognised, 42 locked out, 51 error, 60 processing login
    private int currentState;

    /**
     * Copies only the request code, initial layout state and web view URL from the caller's
     * bundle, so any other extras are dropped.
     */
    public static FingerprintReprintLoginDialogFragment newInstance(Bundle argsFromActivity) {
        FingerprintReprintLoginDialogFragment fragment = new FingerprintReprintLoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", argsFromActivity.getInt("KEY_REQUEST_CODE"));
        args.putInt("KEY_INITIAL_LAYOUT_STATE", argsFromActivity.getInt("KEY_INITIAL_LAYOUT_STATE"));
        args.putString("KEY_CURRENT_WEBVIEW_URL", argsFromActivity.getString("KEY_CURRENT_WEBVIEW_URL"));
        fragment.setArguments(args);
        // With cancel turned off, back presses and outside taps do not close the dialog; it closes
        // only through dispatchResult or dismiss.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override protected void injectDependencies(FragmentInjector injector) {
        injector.inject(this);
    }

    /**
     * True in the scanning, not-recognised and error states, where onResume must re-register the
     * sensor listener that onPause cancelled.
     */
    private boolean isScanningState() {
        return currentState == 40
                || currentState == 41
                || currentState == 51;
    }

    /**
     * Keys listed here keep the retry path open: in login mode a new fingerprint listener is
     * registered, and in setup mode the positive button stays visible with the retry label.
     * errorKey must be non-null because equals is called on it.
     */
    private boolean isRetryableError(String errorKey) {
        return errorKey.equals("INCORRECT_PIN")
                || errorKey.equals("EXPIRED_PIN_FOUND")
                || errorKey.equals("SESSION_MISMATCH")
                || errorKey.equals("PIN_DELETED")
                || errorKey.equals("INVALID_SESSION")
                || errorKey.equals("INTERNAL_ERROR")
                || errorKey.equals("INPUT_VALIDATION_ERROR")
                || errorKey.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
                || errorKey.equals("NO_INTERNET_CONNECTION")
                || errorKey.equals("UNRECOGNIZED_DEVICE")
                || errorKey.equals("GENERIC_ERROR")
                || errorKey.equals("INVALID_PIN");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
    }

    //region Butter Knife Listener

    @OnClick protected void onPositiveButtonClicked() {
        // Checks connectivity first, so the error state appears whatever the current state is. In
        // setup mode, from the activate or error state, it shows the initial state again and sends
        // a fresh PIN. In any state except activated or locked out it logs the use-password event
        // and dispatches with forcePasswordLogin true. In the activated or locked-out states it
        // only dismisses the dialog.
        if (!NetworkUtils.isConnected()) {
            applyState(51, "NO_INTERNET_CONNECTION");
            return;
        } else if ((AppState.isFingerprintSetup()
                    && (currentState == 51
                        || (currentState == 30)))) {
            showState(initialLayoutState);
            generateRandomPin();
            return;
        } else if (currentState != 31 && currentState != 42) {
            analyticsTracker.logEvent("clicked", getString(R.string.ga_use_password_fingerprint_label), getString(R.string.ga_fingerprint_cd3));
            dispatchResult(true, false, true, true);
        } else {
            dismiss();
        }
    }

    @OnClick protected void onNegativeButtonClicked() {
        // showFingerprintId is true only when AppState.isFingerprintSetup() is false, so
        // cancelling enrolment passes false there.
        dispatchResult(false, false, !AppState.isFingerprintSetup(), true);
    }

    //endregion

    @Override protected void dispatchResult(Boolean forcePasswordLogin, Boolean disableTouchId, Boolean showFingerprintId,
                                            boolean dismissDialog) {
        super.dispatchResult(forcePasswordLogin, disableTouchId, showFingerprintId, dismissDialog);
    }

    //region Fragments life cycle

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reprint must be initialized before registerAuthCallback calls Reprint.authenticate in
        // onActivityCreated or onResume.
        Reprint.initialize(requireContext());
        setShowsDialog(true);
        // Style value 1 matches DialogFragment.STYLE_NO_TITLE; the alert dialog theme supplies the
        // look.
        setStyle(1, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the switchers need factories before applyState casts their current view
        // to TextView, and the shake animator must exist before an error state calls
        // restartAnimation.
        setupSwitchers();
        createShakeAnimation();
        showState(initialLayoutState);
        switch (initialLayoutState) {
            case 40:
                // The scanning state starts listening for a fingerprint right away.
                registerAuthCallback();
                break;
            case 30:
                // For the activate state with no network, the error state is shown and no PIN is
                // made or sent.
                if (!NetworkUtils.isConnected()) {
                    applyState(51, "NO_INTERNET_CONNECTION");
                    return;
                }
                generateRandomPin();
                break;
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Stops the sensor while the fragment is in the background; onResume restarts it for the
        // scanning states only.
        Reprint.cancelAuthentication();
    }

    @Override public void onResume() {
        super.onResume();
        // Only login mode re-listens, because enrolment runs on the generated PIN, not on the
        // sensor.
        if (!AppState.isFingerprintSetup() && isScanningState()) {
            registerAuthCallback();
        }
    }

    // Activate thumbprint states

    @Override public void onLoginSuccess() {
        // openPage and the activated state run before the base success handling. The setup
        // analytics label is used only when consumeUserFirstFingerprintLoginSetup returns true;
        // otherwise the label is an empty string.
        openPage("fingerprint");
        showState(31);
        super.onLoginSuccess();
        String analyticsFirstSetup = getSessionManager().consumeUserFirstFingerprintLoginSetup() ? getString(R.string.ga_first_setup_label) : "";
        analyticsTracker.logEvent("completed touch set up", analyticsFirstSetup, getString(R.string.ga_fingerprint_cd3));
    }

    @Override public void onLoginError(String errorKey) {
        // In login mode a retryable key starts a new fingerprint listener, so the user can touch
        // the sensor again from the error screen.
        if (!AppState.isFingerprintSetup() && errorKey != null && isRetryableError(errorKey)) {
            registerAuthCallback();
        }
        if (errorKey == null) {
            onGenericError();
            return;
        }

        applyState(51, errorKey);
        // In login mode these two keys dispatch with forcePasswordLogin true and dismissDialog
        // false, so the error state stays on screen while the result goes out.
        if (errorKey.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorKey.equals("PIN_DELETED")) {
            if (!AppState.isFingerprintSetup()) {
                dispatchResult(true, false, false, false);
            }
            analyticsTracker.logEvent("submission error", getString(R.string.ga_fingerprint_label),
                    getString(R.string.ga_fingerprint_cd3));
        } else {
            // The event name depends on the mode, and the error key itself is logged as the label.
            analyticsTracker.logEvent((AppState.isFingerprintSetup() ? "touch set up blocked"
                            : "touch login blocked"), errorKey,
                    getString(R.string.ga_fingerprint_cd3));
        }
    }

    @Override public void onGenericError() {
        // Same retry rule as onLoginError: only login mode listens for a new fingerprint.
        if (!AppState.isFingerprintSetup()) {
            registerAuthCallback();
        }
        applyState(51, "GENERIC_ERROR");
    }

    //endregion

    //region UI related

    private static void setViewVisibility(View view, Integer integer, int i) {
        view.setVisibility(integer);
    }

    private View createStatusIcon() {
        // Fills the switcher's frame so that swapped icons keep the same size.
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        return imageView;
    }

    private View createStatusText() {
        return new TextView(getContext());
    }
    //endregion

    private void setupSwitchers() {
        // Set the factory used to create icon by the ImageSwitcher
        if (mFingerprintStatusIcon.getCurrentView() == null) {
            mFingerprintStatusIcon.setFactory(() -> createStatusIcon());
            // Gives each switch a 250 fade from 0 to 1 opacity.
            AnimationUtils2.setFadeAnimation(mFingerprintStatusIcon, 0.0f, 1.0f, 250);
        }

        // Set the factory used to create text by the TextSwitcher
        if (mFingerprintStatusText.getCurrentView() == null) {
            mFingerprintStatusText.setFactory(() -> createStatusText());
            AnimationUtils2.setFadeAnimation(mFingerprintStatusText, 0.0f, 1.0f, 250);
        }
    }

    /**
     * Sets only visibility. States with no case, such as 30, keep whatever visibility the layout
     * or an earlier state left.
     */
    private void updateViewVisibility(int state, String errorKey) {
        switch (state) {
            case 40:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 41:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 60:
                // The processing state hides the whole fingerprint container behind the progress
                // bar.
                mFingerprintContainerLayout.setVisibility(View.GONE);
                mFingerprintProgressBar.setVisibility(View.VISIBLE);
                break;
            case 42:
                // The lists overlap, so the order matters: hiding the status views and then
                // showing the default views leaves the title, container, content and positive
                // button visible, and hides the icon, status text and negative button.
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.GONE);
                ViewCollections.set(mDefaultDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintStatusIcon.clearAnimation();
                mFingerprintStatusText.clearAnimation();
                break;
            case 51:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // In setup mode a non-retryable key hides the positive button, which leaves the
                // negative button, relabelled OK in updateTexts, as the only exit.
                if (AppState.isFingerprintSetup() && !isRetryableError(errorKey)) {
                    mFingerprintPositiveButton.setVisibility(View.GONE);
                }
                break;
            case 31:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // The activated state keeps only the title, icon, status text and positive button,
                // which updateTexts relabels OK.
                mFingerprintContentText.setVisibility(View.GONE);
                mFingerprintNegativeButton.setVisibility(View.GONE);
                break;
        }
    }

    private void updateTexts(int state, String errorKey) {
        int title;
        switch (state) {
            case 42:
                mFingerprintTitleText.setText(R.string.login_fingerprint_error_title);
                mFingerprintContentText.setText(String.format(getString(R.string.two_newlines_between_strings),
                        getString(R.string.login_fingerprint_sensor_disable),
                        getString(R.string.login_fingerprint_go_to_az_menu)));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 40:
                mFingerprintTitleText.setText(R.string.login_fingerprint_title);
                // The login_fingerprint_content string is formatted with the user's first name
                // from the session manager.
                mFingerprintContentText.setText(String.format(getString(R.string.login_fingerprint_content), getSessionManager().getUserFirstName()));
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_touch_sensor_status));
                mFingerprintNegativeButton.setText(R.string.login_fingerprint_cancel);
                mFingerprintPositiveButton.setText(R.string.login_fingerprint_use_password);
                break;
            case 51:
                title = AppState.isFingerprintSetup() ? R.string.setup_fingerprint_title : R.string.login_fingerprint_title;
                mFingerprintTitleText.setText(title);
                mFingerprintContentText.setText(getErrorContent(errorKey));
                mFingerprintStatusText.setText(getErrorStatus(errorKey));
                // In setup mode a retryable key relabels the positive button as retry, and any
                // other key relabels the negative button as OK. Login mode keeps the labels from
                // the scanning state.
                if (AppState.isFingerprintSetup() && isRetryableError(errorKey)) {
                    mFingerprintPositiveButton.setText(R.string.action_retry);
                } else if (AppState.isFingerprintSetup()){
                    mFingerprintNegativeButton.setText(R.string.login_button_ok);
                }
                break;
            case 41:
                // Only the status line changes, so the rest of the scanning screen stays as it
                // was.
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_not_recognised_status));
                break;
            case 31:
                mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_success_activated_status));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
        }
    }

    //region Errors

    private CharSequence getErrorContent(String errorKey) {
        // A String switch dereferences errorKey, so it must be non-null. Each key picks a setup or
        // a login wording by mode, and unknown keys fall through to the generic wording.
        switch (errorKey) {
            case "INVALID_USERNAME":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_username_error_content) :
                        getString(R.string.login_fingerprint_invalid_username_error_content);
            case "INVALID_PIN":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_error_content) :
                        getString(R.string.login_fingerprint_invalid_error_content);
            case "INCORRECT_PIN":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_incorrect_error_content) :
                        getString(R.string.login_fingerprint_incorrect_error_content);
            case "EXPIRED_PIN_FOUND":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_expired_error_content) :
                        getString(R.string.login_fingerprint_expired_error_content);
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_threshold_exceeded_error_content) :
                        getString(R.string.login_fingerprint_threshold_exceeded_error_content);
            case "PIN_DELETED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_deleted_error_content) :
                        getString(R.string.login_fingerprint_deleted_error_content);
            case "INTERNAL_ERROR":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_internal_error_content) :
                        getString(R.string.login_fingerprint_internal_error_content);
            case "SESSION_MISMATCH":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_session_mismatch_error_content) :
                        getString(R.string.login_fingerprint_session_mismatch_error_content);
            case "INVALID_SESSION":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_session_error_content) :
                        getString(R.string.login_fingerprint_invalid_session_error_content);
            case "NO_INTERNET_CONNECTION":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_no_connection_error_content) :
                        getString(R.string.login_fingerprint_no_connection_error_content);
            case "INPUT_VALIDATION_ERROR":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_input_validation_error_content) :
                        getString(R.string.login_fingerprint_input_validation_error_content);
            case "UNAUTHORIZED_ACCOUNT":
                // This is the only content entry that is a format string; entity_name is inserted
                // into it.
                return AppState.isFingerprintSetup() ? String.format(getString(R.string.setup_fingerprint_unauthorized_account_error_content),
                        getString(R.string.entity_name)) :
                        String.format(getString(R.string.login_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name));
            case "ACCOUNT_LOCKED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_account_locked_error_content) :
                        getString(R.string.login_fingerprint_account_locked_error_content);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_password_change_error_content) :
                        getString(R.string.login_fingerprint_password_change_error_content);
            case "UNRECOGNIZED_DEVICE":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_unrecognized_device_error_content) :
                        getString(R.string.login_fingerprint_unrecognized_device_error_content);
            default:
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_generic_error_content) :
                        getString(R.string.login_fingerprint_generic_error_content);
        }
    }

    private CharSequence getErrorStatus(String errorKey) {
        // Mirrors getErrorContent for the short status line; here the unauthorized account status
        // takes no format argument.
        switch (errorKey) {
            case "INVALID_USERNAME":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_username_error_status) :
                        getString(R.string.login_fingerprint_invalid_username_error_status);
            case "INVALID_PIN":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_error_status) :
                        getString(R.string.login_fingerprint_invalid_error_status);
            case "INCORRECT_PIN":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_incorrect_error_status) :
                        getString(R.string.login_fingerprint_incorrect_error_status);
            case "EXPIRED_PIN_FOUND":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_expired_error_status) :
                        getString(R.string.login_fingerprint_expired_error_status);
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_threshold_exceeded_error_status) :
                        getString(R.string.login_fingerprint_threshold_exceeded_error_status);
            case "PIN_DELETED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_deleted_error_status) :
                        getString(R.string.login_fingerprint_deleted_error_status);
            case "INTERNAL_ERROR":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_internal_error_status) :
                        getString(R.string.login_fingerprint_internal_error_status);
            case "SESSION_MISMATCH":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_session_mismatch_error_status) :
                        getString(R.string.login_fingerprint_session_mismatch_error_status);
            case "INVALID_SESSION":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_invalid_session_error_status) :
                        getString(R.string.login_fingerprint_invalid_session_error_status);
            case "NO_INTERNET_CONNECTION":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_no_connection_error_status) :
                        getString(R.string.login_fingerprint_no_connection_error_status);
            case "INPUT_VALIDATION_ERROR":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_input_validation_error_status) :
                        getString(R.string.login_fingerprint_input_validation_error_status);
            case "UNAUTHORIZED_ACCOUNT":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_unauthorized_account_error_status) :
                        getString(R.string.login_fingerprint_unauthorized_account_error_status);
            case "ACCOUNT_LOCKED":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_account_locked_error_status) :
                        getString(R.string.login_fingerprint_account_locked_error_status);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_password_change_error_status) :
                        getString(R.string.login_fingerprint_password_change_error_status);
            case "UNRECOGNIZED_DEVICE":
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_unrecognized_device_error_status) :
                        getString(R.string.login_fingerprint_unrecognized_device_error_status);
            default:
                return AppState.isFingerprintSetup() ? getString(R.string.setup_fingerprint_generic_error_status) :
                        getString(R.string.login_fingerprint_generic_error_status);
        }
    }
    //endregion

    private void applyState(int state, String errorKey) {
        // currentState is recorded before any view work, so button and lifecycle handlers see the
        // new state even if a later step throws.
        currentState = state;

        updateViewVisibility(state, errorKey);

        // The processing state changes only visibility; the texts of the previous state stay as
        // they were.
        if (state != 60) {
            updateTexts(state, errorKey);
        }

        switch (state) {
            case 40:
                // The TextView cast relies on setupSwitchers having set a factory that creates
                // TextView children.
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_sensor);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_touch_sensor_color)
                );
                analyticsTracker.logEvent("started", getString(R.string.ga_fingerprint_label),
                        getString(R.string.ga_fingerprint_cd3));
                break;
            case 41:
            case 51:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_status_error_color)
                );
                // Error and not-recognised states shake the icon; restartAnimation resets the
                // counter so that each new error gets a full run.
                restartAnimation();
                break;
            case 31:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_success_color)
                );
                break;
        }
    }

    //region Animations

    private void createShakeAnimation() {
        shakeAnimator = new AnimatorSet();

        // The icon moves 5 dp sideways in the shake animation, which then slides it back to
        // translation 0.
        int shakeOffset = DimensionUtils.dp(5);

        ObjectAnimator shake = AnimationUtils2.createShakeAnimator(mFingerprintStatusIcon, shakeOffset,
                70, 30);
        ObjectAnimator normal = AnimationUtils2.createTranslationAnimator(mFingerprintStatusIcon, 0, 100);

        // The set shakes the icon first, then returns it to position.
        shakeAnimator.play(shake).before(normal);

        shakeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                // The counter rises at each start. After restartAnimation sets it to 0, the starts
                // give 1, 2 and 3, and the end listener restarts only below 3, so the icon shakes
                // three times in all.
                shakeCount++;
            }

            @Override public void onAnimationEnd(Animator animation) {
                if (shakeCount < 3) {
                    shakeAnimator.start();
                }
            }
        });
    }

    private void restartAnimation() {
        shakeCount = 0;
        shakeAnimator.start();
    }
    //endregion

    private void showState(int state) {
        applyState(state, null);
    }

    private void generateRandomPin() {
        // nextInt(1000000) yields 0 to 999999, and %06d pads it to six digits, so 4271 becomes
        // "004271". Locale.US keeps the digits ASCII whatever the device locale.
        Random rnd = new SecureRandom();
        // generate a random 6-digit pin and store it to session manager
        final String pin = String.format(Locale.US, "%06d", rnd.nextInt(1000000));
        // The PIN is saved before authenticate so that later fingerprint logins can read it back
        // with getPin.
        getSessionManager().setPin(pin);
        getPresenter().authenticate(pin);
    }

    private void registerAuthCallback() {
        Reprint.authenticate(new AuthenticationListener() {
            @Override public void onFailure(AuthenticationFailureReason event, boolean fatal, CharSequence errorString,
                                  int fingerPrintStatus, int attemptsLeft) {
                // Lockout shows the locked-out screen and dispatches with forcePasswordLogin true
                // without dismissing. Any other failure shows the not-recognised status.
                if (event == AuthenticationFailureReason.LOCKED_OUT) {
                    showState(42);
                    analyticsTracker.logEvent("clicked",
                            getString(R.string.ga_use_password_fingerprint_label),
                            getString(R.string.ga_fingerprint_cd3));
                    dispatchResult(true, false, false, false);
                } else {
                    showState(41);
                }
            }

            @Override public void onSuccess(int fingerPrintStatus) {
                // When offline, the error state is shown and a new listener is registered, so the
                // next touch is handled again.
                if (!NetworkUtils.isConnected()) {
                    applyState(51, "NO_INTERNET_CONNECTION");
                    registerAuthCallback();
                    return;
                }
                // Shows the processing spinner, then logs in with the PIN stored during enrolment
                // and the web view URL.
                showState(60);
                ((PinLoginPresenter) getPresenter()).loginWithPin(getSessionManager().getPin(), currentWebviewUrl);
            }
        });
    }
}
