/*
 * Runs a PIN dialog for two tasks: setting up a new PIN, which is entered twice, and signing in
 * with an existing PIN. Integer states 10, 11, 20, 50, 60 and 13 decide which views are shown and
 * what text they carry. Every state change goes through updateStateWithMessage, which lays out the
 * views, then sets the messages, then logs analytics. A text watcher on the PIN field acts once
 * the field is full. It compares the setup entries through the shared firstPin and pinMismatch
 * fields, or submits the login, and then hands the PIN to the presenter. Error and success
 * callbacks move the dialog to state 50 or 13, and onKey turns a back press into a close result
 * chosen by requestCode.
 */
package com.dalribex.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;
import di.FragmentInjector;
import logging.Logger;
import pinning.NetworkUtils;
import app.session.AppPreferences;
import app.session.AuthFacade;
import state.AppState;
import util.ActivityHelper;
import util.EmptyTextWatcher;

import com.dalribex.R;
import com.dalribex.ui.common.widget.PinView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements OnKeyListener so that one onKey method handles the back key for both the root view
 * and the PIN field, which register it in onViewCreated and setupListeners.
 */
public class PinLoginDialogFragment extends BaseLoginFragment implements View.OnKeyListener {
    /**
     * Used only through logEvent(action, label, category), and every call passes the same
     * ga_pin_cd3 category string.
     */
    AuthFacade analytics;
    /**
     * Read only in onKey, where canShowQuickLogin chooses between the two close paths for request
     * code 1.
     */
    AppPreferences session;

    @BindView(R.id.layout_pin_login_container) protected ConstraintLayout mPinLoginContainerLayout;

    @BindView(R.id.progress_bar_pin_login) protected ProgressBar mPinLoginProgressBar;

    @BindView(R.id.image_brand_logo) protected ImageView mBrandLogoImage;

    @BindView(R.id.layout_dialog_container) protected RelativeLayout mDialogContainerLayout;

    @BindView(R.id.text_dialog_title) protected TextView mDialogTitleText;

    @BindView(R.id.text_dialog_details) protected TextView mDialogDetailsText;

    /**
     * These three views are switched as a group: all become visible for an error (state 50) and
     * all become gone while logging in (state 60), through ViewCollections.set and
     * viewVisibilitySetter.
     */
    @BindViews({R.id.edit_text_pin_login, R.id.text_pin_login_details, R.id.button_normal_login}) protected List<View> mPinInputDialogViews;

    @BindView(R.id.edit_text_pin_login) protected PinView mPinEditText;

    @BindView(R.id.text_pin_login_details) protected TextView mPinDetailsText;

    @BindView(R.id.text_pin_login_error_details) protected TextView mLoginErrorDetailsText;

    @BindView(R.id.button_normal_login) protected TextView mNormalLoginButton;

    @BindView(R.id.layout_pin_dialog) protected RelativeLayout layoutPinDialog;

    /**
     * Holds the first setup entry. Null means the next full entry is the first one; state 10 sets
     * it back to null after a mismatch, so setup starts over from the first entry.
     */
    private String firstPin;
    /**
     * Set when the second setup entry differs from firstPin. While it is true, state 10 shows the
     * mismatch error and skips the "started" event; updateStateWithMessage then clears it.
     */
    private boolean pinMismatch;

    /**
     * Records the last mode applied by setWindowMode: true for full screen, false for the compact
     * success dialog.
     */
    private boolean windowExpanded;

    /**
     * Adapts setViewVisibility to ButterKnife's Setter interface, so ViewCollections.set can apply
     * one visibility value to every view in mPinInputDialogViews.
     */
    private final Setter<View, Integer> viewVisibilitySetter = PinLoginDialogFragment::setViewVisibility;

    /**
     * Stores the three arguments under fixed keys. setCancelable(false) stops back presses and
     * outside touches from dismissing the dialog on their own, so onKey decides how it closes.
     */
    public static PinLoginDialogFragment newInstance(int requestCode, int initialLayoutState, String currentWebviewUrl) {
        PinLoginDialogFragment f = new PinLoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", requestCode);
        bundle.putInt("KEY_INITIAL_LAYOUT_STATE", initialLayoutState);
        bundle.putString("KEY_CURRENT_WEBVIEW_URL", currentWebviewUrl);
        f.setArguments(bundle);
        f.setCancelable(false);
        return f;
    }

    /**
     * Sends the same result (null, true) that a back press sends for request code 2, and for
     * request code 1 when quick login cannot be shown.
     */
    @OnClick protected void onConfirmButtonClicked() {
        dispatchSingleResult(null, true);
    }

    /**
     * When offline, the dialog stays open and goes to error state 50 with NO_INTERNET_CONNECTION.
     * Otherwise it closes with flags (true, false, true) and logs the switch to password login.
     */
    @OnClick protected void onNormalLoginButtonClicked() {
        if (!NetworkUtils.isConnected()) {
            onLoginError("NO_INTERNET_CONNECTION");
        } else {
            closeWithResult(true, false, true);
            analytics.logEvent("clicked", getString(R.string.ga_use_password_label), getString(R.string.ga_pin_cd3));
        }
    }

    /**
     * Does work only when the fragment is shown as a dialog. It locks portrait, applies the
     * initial state, and only then attaches the text and key listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!getShowsDialog()) return;
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateState(initialLayoutState);

        setupListeners();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is not shown as a dialog, it skips the PIN layout and uses the
        // parent's view, and the other dialog-only setup is skipped too.
        if (!getShowsDialog()) return super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pin_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getShowsDialog()) {
            // This is needed for the back press callback in this DialogFragment to work
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            view.setClickable(false); // To prevent activity touches pass through the dialog
            view.setOnKeyListener(this);
        }
    }

    /**
     * Builds the dialog with the app's dialog theme. setWindowMode also uses that style as the
     * window animation while the dialog is in expanded mode.
     */
    @Override @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Theme_Dalribex_Dialog);
    }

    /**
     * Returns the orientation to user control, undoing the portrait lock from onActivityCreated,
     * unless the activity itself is finishing.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (requireActivity().isFinishing()) return;

        // Give orientation control back to the user
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Moves to state 13 before calling the parent, so the success panel is already set up. The
     * analytics label is the first-setup string when consumeUserFirstPinLoginSetup returns true,
     * and empty otherwise.
     */
    @Override public void onLoginSuccess() {
        openPage("pin");

        updateState(13);
        super.onLoginSuccess();

        String gaLabel = getLoginSettings().consumeUserFirstPinLoginSetup() ? getString(R.string.ga_first_setup_label) : "";
        analytics.logEvent("completed pin set up", gaLabel, getString(R.string.ga_pin_cd3));
   }

    /**
     * A null message goes to the generic error path. Any other message shows state 50, and the
     * threshold and deleted codes also dispatch a result of four false flags. For a logged-in
     * user, the second branch logs once per message: "PIN_DELETED" logs both the pin-disabled
     * "opened" event and "pin login blocked" with PIN_DELETED as its label.
     */
    @Override public void onLoginError(String message) {
        if (message == null) {
            onGenericError();
            return;
        }

        updateStateWithMessage(50, message);

        if (message.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || message.equals("PIN_DELETED")) {
            dispatchResult(false, false, false, false);
            if (AppState.isLoggedIn()) {
                analytics.logEvent("opened", getString(R.string.ga_pin_disabled_label), getString(R.string.ga_pin_cd3));
            }
        }

        if (message.equals("INCORRECT_PIN") || message.equals("INVALID_PIN")) {
            if (AppState.isLoggedIn()) {
                analytics.logEvent("submission error", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
            }
        } else {
            if (AppState.isLoggedIn()) {
                analytics.logEvent("pin login blocked", message, getString(R.string.ga_pin_cd3));
            }
        }
    }

    /**
     * Passes this fragment to the injector provided by the parent class's setup.
     */
    @Override protected void injectDependencies(FragmentInjector activityComponent) {
        activityComponent.inject(this);
    }

    @Override
    public void onGenericError() {
        // Stops when the fragment is detached, because the state update below calls getString and
        // touches views.
        if (!isAdded()) return;
        updateStateWithMessage(50, "GENERIC_ERROR");
    }

    // region Utilities

    private void updateState(int state) {
        // Passes a null message. This is fine for every state except 50, whose view and text code
        // call message.equals and switch on message, so error states must come in through
        // updateStateWithMessage with a non-null message.
        updateStateWithMessage(state, null);
    }

    /**
     * Views change before text, and analytics runs last. Because showStateMessage runs before
     * pinMismatch is cleared, a mismatch still shows its error. After that, firstPin and
     * pinMismatch are reset, so the next two entries start a fresh setup without logging a new
     * "started" event.
     */
    private void updateStateWithMessage(int state, String message) {
        updateViewsForState(state, message);

        // 60: logging in, no message to show
        if (state != 60) {
            showStateMessage(state, message);
        }

        if (state == 10) {
            if (!pinMismatch) {
                analytics.logEvent("started", getString(R.string.ga_pin_setup_label), getString(R.string.ga_pin_cd3));
            } else {
                pinMismatch = false;
                firstPin = null;
            }
        } else if (state == 20) {
            analytics.logEvent("started", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
        }
    }

    /**
     * States not listed here leave the views unchanged. For state 50, a logged-in user keeps the
     * keyboard only for service errors; any other code, INCORRECT_PIN included, hides the PIN
     * field. A logged-out user keeps the keyboard for retryable codes. For example,
     * "INTERNAL_ERROR" keeps the keyboard in both cases, while "ACCOUNT_LOCKED" hides the field or
     * the keyboard.
     */
    private void updateViewsForState(int state, String message) {
        switch (state) {
            case 10: // PIN setup
                setWindowMode(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mBrandLogoImage.setVisibility(View.GONE);
                ActivityHelper.showKeyboard(mPinEditText);
                break;

            case 11: // PIN setup confirmation
                mBrandLogoImage.setVisibility(View.GONE);
                ActivityHelper.showKeyboard(mPinEditText);
                break;

            case 20: // PIN login
                setWindowMode(true);
                mBrandLogoImage.setVisibility(View.VISIBLE);
                ActivityHelper.showKeyboard(mPinEditText);
                mNormalLoginButton.setVisibility(View.VISIBLE);
                break;

            case 50: // PIN login error
                setWindowMode(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.GONE);
                ViewCollections.set(mPinInputDialogViews, viewVisibilitySetter, View.VISIBLE);
                if (AppState.isLoggedIn()) {
                    mBrandLogoImage.setVisibility(View.GONE);
                    mNormalLoginButton.setVisibility(View.GONE);
                    if (isServiceError(message)) {
                        ActivityHelper.showKeyboard(mPinEditText);
                    } else {
                        hidePinField();
                    }
                } else {
                    mBrandLogoImage.setVisibility(View.VISIBLE);
                    mNormalLoginButton.setVisibility(View.VISIBLE);
                    if (isRetryableError(message)) {
                        ActivityHelper.showKeyboard(mPinEditText);
                    } else {
                        ActivityHelper.hideKeyboard(requireActivity());
                    }
                }
                if (message.equals("UNAUTHORIZED_ACCOUNT")) {
                    mPinDetailsText.setVisibility(View.GONE);
                }

                break;

            case 60: // Logging in
                setWindowMode(true);
                mDialogContainerLayout.setVisibility(View.GONE);
                ViewCollections.set(mPinInputDialogViews, viewVisibilitySetter, View.GONE);
                mPinLoginContainerLayout.setVisibility(View.VISIBLE);
                mPinLoginProgressBar.setVisibility(View.VISIBLE);
                break;

            case 13: // PIN activated
                setWindowMode(false);
                mPinLoginContainerLayout.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns early only when the activity is finishing and the mode is unchanged; otherwise the
     * mode is applied again even if it was already set. Expanded mode fills the screen with no
     * background. Compact mode restores user orientation, hides the decor view, wraps the content,
     * and shows the decor again on the next layout through a listener that removes itself after
     * one call.
     */
    private void setWindowMode(boolean expandedMode) {
        if (requireActivity().isFinishing() && expandedMode == windowExpanded) return;

        windowExpanded = expandedMode;
        Window window = requireDialog().getWindow();

        if (window != null) {
            window.setWindowAnimations(expandedMode ? R.style.Theme_Dalribex_Dialog : 0);
            if (expandedMode) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                window.getDecorView().setVisibility(View.GONE);
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        window.getDecorView().setVisibility(View.VISIBLE);
                        window.getDecorView().removeOnLayoutChangeListener(this);
                    }
                });
            }
            // A null background lets the full-screen layout supply its own look. The compact
            // success dialog uses the background_dialog drawable.
            window.setBackgroundDrawable(expandedMode ? null : ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.background_dialog, null));
        }
    }

    /**
     * Sets the text for each state. States 11 and 20 call clearPinInput, which only clears the
     * field's error marking. Errors animate the PIN field and then pick the detail text by code.
     */
    private void showStateMessage(int state, String message) {
        switch (state) {
            case 10: // PIN setup
                mPinDetailsText.setText(getString(R.string.login_pin_setup_input_code_details));

                if (pinMismatch) {
                    mPinEditText.setErrorAnimated(true, true);
                    mLoginErrorDetailsText.setText(getString(R.string.login_pin_input_code_mismatch_details));
                }

                break;

            case 11: // PIN setup confirmation
                mPinDetailsText.setText(getString(R.string.login_pin_confirm_code_details));
                clearPinInput();
                break;

            case 20: // PIN login
                mPinDetailsText.setText(getString(R.string.login_pin_input_code_details));
                clearPinInput();
                break;

            case 50: // PIN login error
                mPinEditText.setErrorAnimated(true, true);

                // A switch on a String throws NullPointerException when the value is null, so this
                // branch needs the non-null message that onLoginError and onGenericError always
                // pass.
                switch (message) {
                    case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                    case "PIN_DELETED":
                    case "UNAUTHORIZED_ACCOUNT":
                    case "INVALID_USERNAME":
                    case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                    case "ACCOUNT_LOCKED":
                    case "EXPIRED_PIN_FOUND":
                    case "UNRECOGNIZED_DEVICE":
                        // The threshold and deleted codes get the two-part reactivation text only
                        // for a logged-out user. A logged-in user gets the plain setup_pin_* text
                        // from getErrorMessage. Every code in this group hides the PIN field and
                        // clears the instruction line.
                        if (!AppState.isLoggedIn()
                                && (message.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || message.equals("PIN_DELETED"))) {
                            mLoginErrorDetailsText.setText(buildReactivatePinText(), TextView.BufferType.SPANNABLE);
                        } else {
                            mLoginErrorDetailsText.setText(getErrorMessage(message));
                        }

                        hidePinField();
                        mPinDetailsText.setText("");
                        break;

                    case "INCORRECT_PIN":
                    case "INVALID_PIN":
                        // For these two retryable codes, the instruction line is cleared only for
                        // a logged-in user. A logged-out user keeps it, because the PIN field
                        // stays in use.
                        if (AppState.isLoggedIn()) {
                            mPinDetailsText.setText("");
                        }
                        mLoginErrorDetailsText.setText(getErrorMessage(message));
                        break;

                    default:
                        mLoginErrorDetailsText.setText(getErrorMessage(message));
                        break;
                }
                break;

            case 13: // PIN activated
                mDialogTitleText.setText(getString(R.string.login_pin_activated_title));
                mDialogDetailsText.setText(getString(R.string.login_pin_activated_details));
                // Logs "started" with the activated-title string as its label. This is separate
                // from the "completed pin set up" event that onLoginSuccess logs.
                analytics.logEvent("started", getString(R.string.login_pin_activated_title), getString(R.string.ga_pin_cd3));
                break;
        }
    }

    /**
     * Called once from onActivityCreated, after the initial state is applied. Calling it again
     * would stack duplicate text watchers.
     */
    @SuppressLint("SwitchIntDef")
    private void setupListeners() {
        // In beforeTextChanged, "after" is the length of the incoming text. So setting text shows
        // the error line and setText(null) hides it, with no extra visibility calls from each
        // caller.
        mLoginErrorDetailsText.addTextChangedListener(new EmptyTextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mLoginErrorDetailsText.setVisibility(after != 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Every edit clears any error line. Nothing is submitted until the field holds
        // getNumberOfDigits characters. For example, with four digits, the fourth character starts
        // the network check and the delayed submit.
        mPinEditText.addTextChangedListener(new EmptyTextWatcher() {
            @Override public void afterTextChanged(Editable text) {
                if (mLoginErrorDetailsText.length() != 0) {
                    mLoginErrorDetailsText.setText(null);
                    mLoginErrorDetailsText.setVisibility(View.GONE);
                }

                // The first-digit event is logged only when the dialog was opened for login (state
                // 20), never during setup.
                if (mPinEditText.getText().length() == 1 && initialLayoutState == 20) {
                    analytics.logEvent("started get first pin digit login", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
                }

                if (text.length() < mPinEditText.getNumberOfDigits()) {
                    return;
                }

                if (!NetworkUtils.isConnected()) {
                    onLoginError("NO_INTERNET_CONNECTION");
                } else {
                    // The 125 ms delay is posted on the PIN view before the entry is compared or
                    // submitted. The branch uses initialLayoutState, so the confirmation step
                    // (state 11) still counts as setup here.
                    mPinEditText.postDelayed(() -> {
                        switch (initialLayoutState) { // Using initialLayoutState instead of state, because state can be modified from code
                            case 10: // PIN setup
                                if (firstPin == null) { // First PIN input
                                    firstPin = getPinText();
                                    analytics.logEvent("field complete", "pin - " + getString(R.string.ga_pin_setup_label), getString(R.string.ga_pin_cd3));
                                    updateState(11);
                                } else {
                                    // A mismatch goes back to state 10, which shows the mismatch
                                    // text and clears firstPin. A match sends IME_ACTION_DONE to
                                    // the field, shows the progress state 60, and passes the PIN
                                    // to authenticate.
                                    pinMismatch = !firstPin.equals(getPinText());
                                    if (pinMismatch) {
                                        analytics.logEvent("submission error", getString(R.string.ga_pin_confirm_error_label), getString(R.string.ga_pin_cd3));
                                        updateState(10);
                                    } else {
                                        mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                        updateState(60);
                                        ((PinLoginPresenter) getPresenter()).authenticate(getPinText());

                                        String label = "confirm pin - " + getString(R.string.ga_pin_setup_label);
                                        analytics.logEvent("field complete", label , getString(R.string.ga_pin_cd3));
                                    }
                                }
                                break;

                            case 20: // PIN login
                                // Login follows the same order as a confirmed setup, but sends the
                                // PIN together with currentWebviewUrl to loginWithPin.
                                mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                updateState(60);
                                ((PinLoginPresenter) getPresenter()).loginWithPin(getPinText(), currentWebviewUrl);
                                break;

                            default:
                                // Any other initial state is logged as an error, and the full
                                // entry is then ignored.
                                Logger.logError(new Throwable("Initial layout state code not supported: " + initialLayoutState));
                                break;
                        }
                    }, 125L);
                }
            }
        });

        mPinEditText.setOnKeyListener(this);
    }

    /**
     * Handles only the back key. It consumes ACTION_DOWN without doing anything, so the close runs
     * once, on release. Request codes 1 and 2 send (null, true), except that code 1 closes with
     * (false, false, true) when quick login can be shown. Code 3 sends (false, true). All other
     * keys return false, so typing digits works normally.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) return true;
            analytics.logEvent("clicked cancelled", getString(R.string.ga_use_password_label), getString(R.string.ga_pin_cd3));
            switch (requestCode) {
                case 1:
                    if (!session.canShowQuickLogin()) {
                        dispatchSingleResult(null, true);
                    } else {
                        closeWithResult(false, false, true);
                    }

                    break;
                case 2:
                    dispatchSingleResult(null, true);
                    break;
                case 3:
                    dispatchSingleResult(false, true);
                    break;
                default:
                    Logger.logError(new Throwable("Request code not supported: " + requestCode));
                    break;
            }
            return true;
        }

        return false;
    }

    private void clearPinInput() {
        mPinEditText.clearError();
    }

    /**
     * Reads the field's current text. After the delay, this is the full entry that triggered the
     * watcher.
     */
    private String getPinText() {
        return mPinEditText.getText().toString();
    }

    /**
     * Returns the setup_pin_* string for a logged-in user and the login_pin_* string otherwise.
     * The threshold and deleted codes always use the setup strings. GENERIC_ERROR and any unknown
     * code fall to the default. Each time INVALID_PIN is resolved, it also logs a login-fail
     * event.
     */
    private CharSequence getErrorMessage(String message) {
        switch (message) {
            case "INCORRECT_PIN":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_incorrect_error) : getString(R.string.login_pin_incorrect_error);

            case "INVALID_PIN":
                analytics.logEvent("pin - login fail", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_invalid_error) : getString(R.string.login_pin_invalid_error);

            case "INPUT_VALIDATION_ERROR":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_input_validation_error) : getString(R.string.login_pin_input_validation_error);

            case "INTERNAL_ERROR":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_internal_error) : getString(R.string.login_pin_internal_error);

            case "INVALID_SESSION":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_invalid_session_error) : getString(R.string.login_pin_invalid_session_error);

            case "SESSION_MISMATCH":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_session_mismatch_error) : getString(R.string.login_pin_session_mismatch_error);

            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return getString(R.string.setup_pin_threshold_exceeded_error);

            case "PIN_DELETED":
                return getString(R.string.setup_pin_deleted_error);

            case "EXPIRED_PIN_FOUND":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_expired_error) : getString(R.string.login_pin_expired_error);

            case "INVALID_USERNAME":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_invalid_username_error) : getString(R.string.login_pin_invalid_username_error);

            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_password_change_error) : getString(R.string.login_pin_password_change_error);

            case "UNAUTHORIZED_ACCOUNT":
                // Only the logged-in text is a format string, and the entity name fills it. The
                // logged-out text is used as it is.
                return (AppState.isLoggedIn()) ? String.format(getString(R.string.setup_pin_unauthorized_account_error), getString(R.string.entity_name))
                                      : getString(R.string.login_pin_unauthorized_account_error);

            case "ACCOUNT_LOCKED":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_account_locked_error) : getString(R.string.login_pin_account_locked_error);

            case "UNRECOGNIZED_DEVICE":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_unrecognized_device_error) : getString(R.string.login_pin_unrecognized_device_error);

            case "NO_INTERNET_CONNECTION":
                return AppState.isLoggedIn() ? getString(R.string.setup_pin_no_connection_error) : getString(R.string.login_pin_no_connection_error);

            default:
                return getString((AppState.isLoggedIn()) ? R.string.setup_pin_generic_error : R.string.login_pin_generic_error);
        }
    }

    /**
     * Joins the two strings with the two_newlines_between_strings template, then colors everything
     * from messageString.length() to the end. That range starts exactly at the end of the first
     * part only when the template puts messageString at the very start.
     */
    private Spannable buildReactivatePinText() {
        String messageString = getString(R.string.login_pin_deleted_error);
        String detailsString = getString(R.string.login_pin_go_to_az_menu);

        SpannableString detailsSpannable = new SpannableString(String.format(getString(R.string.two_newlines_between_strings), messageString, detailsString));
        int bodyTextAccentColor = ContextCompat.getColor(requireDialog().getContext(), R.color.text_pin_login_reactivate_pin_color);

        detailsSpannable.setSpan(
                new ForegroundColorSpan(bodyTextAccentColor),
                messageString.length(),       // Start index
                detailsSpannable.length(),    // End index
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return detailsSpannable;
    }

    /**
     * Used only for logged-in users. Compared with isRetryableError, it leaves out INCORRECT_PIN
     * and INVALID_PIN, so those codes hide the PIN field for a logged-in user.
     */
    private boolean isServiceError(String message) {
        return message.equals("INPUT_VALIDATION_ERROR")
                || message.equals("INTERNAL_ERROR")
                || message.equals("INVALID_SESSION")
                || message.equals("SESSION_MISMATCH")
                || message.equals("NO_INTERNET_CONNECTION")
                || message.equals("GENERIC_ERROR");
    }

    /**
     * Used only for logged-out users to decide whether the keyboard stays open for another try.
     */
    private boolean isRetryableError(String message) {
        return message.equals("INCORRECT_PIN")
                || message.equals("INPUT_VALIDATION_ERROR")
                || message.equals("INTERNAL_ERROR")
                || message.equals("INVALID_PIN")
                || message.equals("INVALID_SESSION")
                || message.equals("SESSION_MISMATCH")
                || message.equals("NO_INTERNET_CONNECTION")
                || message.equals("GENERIC_ERROR");
    }

    /**
     * Moves focus to the dialog layout once the PIN field is gone, so focus does not stay on a
     * hidden view.
     */
    private void hidePinField() {
        mPinEditText.setVisibility(View.GONE);
        layoutPinDialog.requestFocus();
    }

    /**
     * Matches the Setter signature; the index argument is ignored, so each view in the list gets
     * the same value.
     */
    private static void setViewVisibility(final View view, final Integer value, int index) {
        view.setVisibility(value);
    }

    @Override public void onResume() {
        super.onResume();
        // Focus the PIN field when it is shown, otherwise the dialog layout
        if ((mPinEditText != null) && (mPinEditText.getVisibility() == View.VISIBLE)) {
            mPinEditText.requestFocus();
        } else if (layoutPinDialog != null) {
            layoutPinDialog.requestFocus();
        }
    }

    // endregion
}
