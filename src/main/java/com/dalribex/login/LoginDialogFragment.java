/*
 * A dialog fragment that takes the user through PIN login or PIN setup and reports the outcome to
 * the host context. newInstance packs a request code, an initial layout state and a web view URL
 * into arguments, and a(Bundle) reads them back. d(Bundle) applies the initial state and attaches
 * the input listeners. updateLayoutState sets titles and view visibility for each screen, and
 * presenter callbacks such as onPinLoginSuccess or onPinSetSuccess either move between screens or
 * finish. Each outcome reaches the host through resultListener.onLoginResult as a request code, a
 * result code and a list of values.
 */
package com.dalribex.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.dalribex.R;
import com.dalribex.core.di.FragmentComponent;
import com.dalribex.data.manager.AnalyticsTracker;
import com.dalribex.login.widget.SinglePinBox;
import com.dalribex.ui.DialogBuilder;
import com.dalribex.ui.base.BaseDialogFragment;
import com.dalribex.util.CookieUtils;
import com.dalribex.util.KeyboardUtils;
import com.dalribex.wrapper.tracking.TrackingContext;

import java.util.ArrayList;
import java.util.List;

public class LoginDialogFragment
    extends BaseDialogFragment<LoginDialogView, LoginDialogPresenter>
    implements LoginDialogView {

  /**
   * Argument keys written by newInstance and read back in a(Bundle).
   */
  private static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
  private static final String KEY_INITIAL_LAYOUT_STATE = "KEY_INITIAL_LAYOUT_STATE";
  private static final String KEY_CURRENT_WEBVIEW_URL = "KEY_CURRENT_WEBVIEW_URL";

  /**
   * Request codes choose what the close and no-thanks buttons report, and whether f() starts a
   * login through the presenter.
   */
  private static final int REQUEST_CODE_DEFAULT_LOGIN_WITH_PIN_OPTION = 1;
  private static final int REQUEST_CODE_DEFAULT_FULL_LOGIN = 2;
  private static final int REQUEST_CODE_LIABILITY_SOFT_TOKEN_LOGIN = 3;

  /**
   * Layout states handled by updateLayoutState. LOGIN_PIN_STATE_NONE matches no case there, so it
   * only records the state; as the initial state it makes a(Bundle) call c(false).
   */
  private static final int LOGIN_PIN_STATE_NONE = 0;
  private static final int LOGIN_PIN_STATE_SHOW_SET_PIN_SCREEN = 10;
  private static final int LOGIN_PIN_STATE_SHOW_SET_PIN_INPUT_CODE_SCREEN = 11;
  private static final int LOGIN_PIN_STATE_SHOW_SET_PIN_CONFIRM_CODE_SCREEN = 12;
  private static final int LOGIN_PIN_STATE_SHOW_SET_PIN_INPUT_PASSWORD_SCREEN = 13;
  private static final int LOGIN_PIN_STATE_SHOW_PIN_ACTIVATION_SCREEN = 14;
  private static final int LOGIN_PIN_STATE_SHOW_PIN_LOGIN_SCREEN = 20;

  /**
   * Result codes passed to the listener. RESULT_SELECTED is the default, RESULT_CANCELED replaces
   * it when the result list is empty, and RESULT_PIN_SET marks a list that holds a key instead of
   * flags.
   */
  private static final int RESULT_CANCELED = 0;
  private static final int RESULT_SELECTED = 1;
  private static final int RESULT_PIN_SET = 3;

  @BindView(R.id.text_login_title)
  protected TextView mTitleText;
  @BindView(R.id.text_login_details)
  protected TextView mDetailsText;
  @BindView(R.id.layout_login_set_pin_buttons)
  protected LinearLayout mSetPinButtonsLayout;
  @BindView(R.id.layout_login_set_pin_passcode)
  protected LinearLayout mSetPinPasscodeLayout;
  @BindView(R.id.edit_text_login_pin)
  protected EditText mHiddenPinEditText;
  @BindView(R.id.edit_text_login_password)
  protected EditText mPasswordEditText;
  @BindView(R.id.button_login_close)
  protected ImageButton mCloseButton;
  @BindView(R.id.button_login_continue)
  protected Button mContinueButton;
  @BindView(R.id.button_login_normal_login)
  protected Button mNormalLoginButton;
  /**
   * The four boxes are listed in digit order, so in updatePinBoxes index i stands for the i-th
   * character of the hidden PIN field.
   */
  @BindViews({
      R.id.single_pin_box_digit_1, R.id.single_pin_box_digit_2, R.id.single_pin_box_digit_3,
      R.id.single_pin_box_digit_4
  })
  protected List<SinglePinBox> mDigitsPinBoxList;
  /**
   * Set from the attached context in a(Context), and called by every result path.
   */
  private LoginResultListener resultListener;
  /**
   * The last state given to updateLayoutState, which refreshLayout applies again.
   */
  private int currentLayoutState;
  int resultCode = RESULT_SELECTED;
  /**
   * When true, the next input-code screen shows the mismatch text and then resets this flag and
   * firstPin.
   */
  boolean pinMismatch;
  private int requestCode;
  int initialLayoutState;
  String firstPin;
  String webViewUrl;

  public LoginDialogFragment() {
  }

  /**
   * The web view URL later becomes the cookie target in onPinLoginSuccess.
   */
  public static LoginDialogFragment newInstance(int requestCode, int loginState, String webViewUrl) {
    LoginDialogFragment fragment = new LoginDialogFragment();
    Bundle args = new Bundle();
    args.putInt(KEY_REQUEST_CODE, requestCode);
    args.putInt(KEY_INITIAL_LAYOUT_STATE, loginState);
    args.putString(KEY_CURRENT_WEBVIEW_URL, webViewUrl);
    fragment.g(args);
    fragment.b(false);
    return fragment;
  }

  @Override
  public void a(Context context) {
    super.a(context);
    try {
      resultListener = (LoginResultListener) context;
    } catch (ClassCastException e) {
      d.a.a_2.b(e, null);
    }
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    requestCode = l().getInt(KEY_REQUEST_CODE);
    initialLayoutState = l().getInt(KEY_INITIAL_LAYOUT_STATE);
    webViewUrl = l().getString(KEY_CURRENT_WEBVIEW_URL);

    if (initialLayoutState == LOGIN_PIN_STATE_NONE) {
      c(false);
    }
  }

  @Override
  protected void injectDependencies(FragmentComponent component) {
    component.inject(this);
  }

  @Override
  public Dialog c(Bundle savedInstanceState) {
    return new Dialog(n(), R.style.Theme_Betfair_Dialog);
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The dialog layout is inflated only when d() holds; otherwise the base class builds the view.
    return !d() ? super.a(inflater, container, savedInstanceState)
        : inflater.inflate(R.layout.fragment_login_dialog, container, false);
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);

    if (d()) {
      final Window dialogWindow = b().getWindow();
      if (dialogWindow != null) {
        // Stretches the dialog window to fill the screen in both directions.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setWindowAnimations(R.style.Theme_Betfair_Dialog);
      }

      // The soft input mode is applied to the hosting activity's window
      final Window activityWindow = n().getWindow();
      if (activityWindow != null) {
        activityWindow
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      }

      // The state is applied before any listener is added, so the clear() inside resetPinInput
      // runs while no PinTextWatcher is attached yet.
      updateLayoutState(initialLayoutState);

      // Only the PIN login and set-PIN starting states get input listeners. The set-PIN flow also
      // gets the password editor listener because it later reaches the password screen. Any other
      // initial state gets none.
      switch (initialLayoutState) {
        case LOGIN_PIN_STATE_SHOW_PIN_LOGIN_SCREEN:
          addPinTextWatcher();
          attachTouchListener();
          break;
        case LOGIN_PIN_STATE_SHOW_SET_PIN_SCREEN:
          addPinTextWatcher();
          attachTouchListener();
          attachEditorActionListener();
          break;
      }
    }
  }

  @Override
  public void f() {
    super.f();

    // When d() is false and the request is a liability soft token login, login starts through the
    // presenter at once.
    if (!d()) {
      switch (requestCode) {
        case REQUEST_CODE_LIABILITY_SOFT_TOKEN_LOGIN:
          getPresenter().login();
          break;
      }
    }
  }

  @Override
  public void a() {
    KeyboardUtils.hideKeyboard(n());

    Window activityWindow = n().getWindow();
    if (activityWindow != null) {
      activityWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    super.a();
  }

  @OnClick
  protected void onCloseOrNoThanksButtonClicked() {
    // Example outcomes: full login sends an empty list, so RESULT_CANCELED with no tracking;
    // liability sends [false] and tracks ssoPage; PIN option sends [false, false, true] and tracks
    // pin. Any other request code does nothing and leaves the dialog open.
    switch (requestCode) {
      case REQUEST_CODE_DEFAULT_FULL_LOGIN:
        finishWithResult(null, true);
        break;
      case REQUEST_CODE_LIABILITY_SOFT_TOKEN_LOGIN:
        finishWithResult(false, true);
        break;
      case REQUEST_CODE_DEFAULT_LOGIN_WITH_PIN_OPTION:
        completeWithResult(false, false, true);
        break;
    }
  }

  @OnClick
  protected void onContinueButtonClicked() {
    // This button is shown only on the activation screen, where close is hidden, so it is that
    // screen's only way out.
    a();
  }

  @OnClick
  protected void onNormalLoginButtonClicked() {
    // Sends [true, false, true] and tracks the pin label.
    completeWithResult(true, false, true);
  }

  @OnClick
  protected void showPinInputCodeScreen() {
    updateLayoutState(LOGIN_PIN_STATE_SHOW_SET_PIN_INPUT_CODE_SCREEN);
  }

  @Override
  public void onPinActivated() {
    // The result [true] is sent without closing, so the activation screen stays up until Continue
    // is pressed.
    updateLayoutState(LOGIN_PIN_STATE_SHOW_PIN_ACTIVATION_SCREEN);
    finishWithResult(true, false);
  }

  @Override
  public void onPinCancelled() {
    finishWithResult(false, true);
  }

  @Override
  public void onPinLoginSuccess(String pin) {
    analyticsTracker
            .trackEvent("pinLogin", null, "pin - login success",
                String.valueOf(TrackingContext.getTrackingValue()));
    // Stores the PIN as a cookie for the URL given to newInstance, then reports [false, true,
    // true].
    CookieUtils.setCookie(webViewUrl, pin);
    completeWithResult(false, true, true);
  }

  @Override
  public void onPinSetSuccess(String key, List<String> setPinOptions) {
    // Sets one cookie per option, all under the same key. The key itself is then delivered as the
    // PIN value with RESULT_PIN_SET.
    for (String setPinOption : setPinOptions) {
      CookieUtils.setCookie(key, setPinOption);
    }

    deliverPinValue(key);
  }

  @Override
  public void onPinLoginError(String errorDetailsCode) {
    analyticsTracker.trackEvent("pinLogin", errorDetailsCode, "pin - login error",
          String.valueOf(TrackingContext.getTrackingValue()));

    // The dialog can only be left by pressing OK, and its listener receives the original error
    // code.
    final int errorMessage = getErrorStringId(errorDetailsCode);
    new DialogBuilder(n())
        .setMessage(errorMessage)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok)
        .setListener(new PinErrorDialogListener(this, errorDetailsCode))
        .show();
  }

  @Override
  public void onGenericError() {
    Toast.makeText(n(), a(R.string.msg_error_generic), Toast.LENGTH_SHORT).show();
    // Re-applies the current screen, which on the PIN entry screens also clears the entered
    // digits.
    refreshLayout();
  }

  private int getErrorStringId(String errorDetailsCode) {
    int id = R.string.msg_error_generic;

    // Unknown codes keep the generic message. errorDetailsCode must not be null, because switching
    // on a null String throws NullPointerException.
    switch (errorDetailsCode) {
      case "INVALID_USERNAME":
        // Just fall through
      case "INVALID_PASSWORD":
        id = R.string.login_pin_invalid_username_or_password_error;
        break;
      case "ACCOUNT_PENDING_PASSWORD_CHANGE":
        id = R.string.login_pin_invalid_password_threshold_error;
        break;
      case "INVALID_PIN":
        id = R.string.login_invalid_pin_error;
        break;
      case "PIN_DELETED":
        id = R.string.login_pin_deleted_error;
        break;
      case "EXPIRED_PIN_FOUND":
        id = R.string.login_expired_pin_found_error;
        break;
    }

    return id;
  }

  /**
   * true maps to the label pin, and false to ssoPage.
   */
  private void trackPinScreen(boolean isPinScreen) {
    final String label;
    if (isPinScreen) {
      label = "pin";
    } else {
      label = "ssoPage";
    }
    getLoginTracker().trackLoginMethod(label);
  }

  /**
   * Null arguments are skipped, so positions shift. For example, (null, null, false) yields
   * [false], where index 0 is the pinScreen flag and not logoutFirst, so the list alone does not
   * show which slot a value came from.
   */
  private List<Boolean> buildResultList(Boolean logoutFirst, Boolean backToHomeScreen,
      Boolean pinScreen) {
    List<Boolean> results = new ArrayList<>(3);
    if (logoutFirst != null) {
      results.add(logoutFirst);
    }
    if (backToHomeScreen != null) {
      results.add(backToHomeScreen);
    }
    if (pinScreen != null) {
      results.add(pinScreen);
    }
    return results;
  }

  /**
   * Fills only the pinScreen slot, so the list holds at most one entry.
   */
  private void finishWithResult(Boolean pinScreen, boolean sendResult) {
    deliverResult(null, null, pinScreen, sendResult);
  }

  private void completeWithResult(Boolean logoutFirst, Boolean backToHomeScreen,
      Boolean pinScreen) {
    deliverResult(logoutFirst, backToHomeScreen, pinScreen, true);
  }

  /**
   * Tracking runs before the listener is called, and the listener is called before the dialog
   * closes. When sendResult is false, the dialog stays open.
   */
  private void deliverResult(Boolean logoutFirst, Boolean backToHomeScreen, Boolean pinScreen,
      boolean sendResult) {
    if (pinScreen != null) {
      trackPinScreen(pinScreen);
    }

    List<Boolean> results = buildResultList(logoutFirst, backToHomeScreen, pinScreen);

    if (results.isEmpty()) {
      resultCode = RESULT_CANCELED; // if nothing has been selected, just finish with RESULT_CANCELED
    }

    resultListener.onLoginResult(requestCode, resultCode, results);

    if (sendResult) {
      a();
    }
  }

  private void deliverPinValue(final String pin) {
    resultCode = RESULT_PIN_SET;
    // A raw list holding a String goes through the same listener as the Boolean lists, and
    // RESULT_PIN_SET tells them apart. This path always closes the dialog.
    List results = new ArrayList<>(1);
    results.add(pin);

    resultListener.onLoginResult(requestCode, resultCode, results);

    a();
  }

  final String getPinText() {
    return mHiddenPinEditText.getText().toString();
  }

  /**
   * With 4 boxes and currentLength 2, boxes 0 and 1 are masked, box 2 is focused and box 3 is
   * plain. At a length of 4 or more, all boxes are masked and none is focused.
   */
  private void updatePinBoxes(int currentLength) {
    final int amount = mDigitsPinBoxList.size();
    for (int i = 0; i < amount; i++) {
      SinglePinBox pinBox = mDigitsPinBoxList.get(i);
      if (i < currentLength) {
        pinBox.setFocused(false);
        pinBox.setMasked(true);
      } else if (i > currentLength) {
        pinBox.setFocused(false);
        pinBox.setMasked(false);
      } else {
        pinBox.setFocused(true);
        pinBox.setMasked(false);
      }
    }
  }

  private void addPinTextWatcher() {
    mHiddenPinEditText.addTextChangedListener(new PinTextWatcher(this));
  }

  private void attachTouchListener() {
    mSetPinPasscodeLayout.setOnTouchListener(new PasscodeTouchListener(this));
  }

  private void attachEditorActionListener() {
    mPasswordEditText.setOnEditorActionListener(new PasswordEditorActionListener(this));
  }

  private void resetPinInput() {
    // Clearing the text, unmasking every box and then focusing box 0 leaves the boxes showing an
    // empty PIN. get(0) needs at least one bound box.
    mHiddenPinEditText.getText().clear();
    for (SinglePinBox pinBox : mDigitsPinBoxList) {
      pinBox.setFocused(false);
      pinBox.setMasked(false);
    }

    mDigitsPinBoxList.get(0).setFocused(true);
  }

  private void updateLayoutState(int layoutState) {
    // Recorded before the switch so refreshLayout can apply it again, even for a state with no
    // case.
    currentLayoutState = layoutState;

    // Each case changes only the views it names, and views shown by an earlier screen stay as they
    // were. For example, the confirm screen reuses the passcode layout from the input screen.
    switch (layoutState) {
      case LOGIN_PIN_STATE_SHOW_SET_PIN_SCREEN:
        mTitleText.setText(a(R.string.login_pin_welcome_title));
        mDetailsText
            .setText(a(R.string.login_pin_welcome_details, a(R.string.entity_name)));
        mSetPinButtonsLayout.setVisibility(View.VISIBLE);

        break;
      case LOGIN_PIN_STATE_SHOW_PIN_LOGIN_SCREEN:
        mTitleText.setText(a(R.string.login_pin_login_title));
        mDetailsText.setText(a(R.string.login_pin_login_details));
        mSetPinPasscodeLayout.setVisibility(View.VISIBLE);
        mNormalLoginButton.setVisibility(View.VISIBLE);
        mNormalLoginButton.setEnabled(true);
        resetPinInput();
        KeyboardUtils.showKeyboard(mHiddenPinEditText);

        break;
      case LOGIN_PIN_STATE_SHOW_SET_PIN_INPUT_CODE_SCREEN:
        // Without a mismatch, only the details text changes and the title stays from the previous
        // screen. After a mismatch, the flag and firstPin are reset so the next PIN entry starts
        // fresh.
        if (!pinMismatch) {
          mDetailsText.setText(a(R.string.login_pin_input_code_details));
        } else {
          mTitleText.setText(a(R.string.login_pin_welcome_title));
          mDetailsText.setText(a(R.string.login_pin_input_code_mismatch_details));
          pinMismatch =  false;
          firstPin = null;
        }

        mSetPinButtonsLayout.setVisibility(View.GONE);
        mSetPinPasscodeLayout.setVisibility(View.VISIBLE);
        resetPinInput();
        KeyboardUtils.showKeyboard(mHiddenPinEditText);

        break;
      case LOGIN_PIN_STATE_SHOW_SET_PIN_CONFIRM_CODE_SCREEN:
        mTitleText.setText(a(R.string.login_pin_confirm_code_title));
        mDetailsText.setText(a(R.string.login_pin_confirm_code_details));
        resetPinInput();
        KeyboardUtils.showKeyboard(mHiddenPinEditText);

        break;
      case LOGIN_PIN_STATE_SHOW_SET_PIN_INPUT_PASSWORD_SCREEN:
        mTitleText.setText(a(R.string.login_pin_input_password_title));
        mDetailsText.setText(a(R.string.login_pin_input_password_details));
        mSetPinPasscodeLayout.setVisibility(View.GONE);
        mPasswordEditText.setVisibility(View.VISIBLE);
        mPasswordEditText.setEnabled(true);
        KeyboardUtils.showKeyboard(mPasswordEditText);

        break;
      case LOGIN_PIN_STATE_SHOW_PIN_ACTIVATION_SCREEN:
        mTitleText.setText(a(R.string.login_pin_activated_title));
        mDetailsText.setText(a(R.string.login_pin_activated_details));
        // Hiding close leaves Continue as the only button out of this screen.
        mPasswordEditText.setVisibility(View.GONE);
        mContinueButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.GONE);

        break;
    }
  }

  final void refreshLayout() {
    // The current state is applied again only when r() holds.
    if (r()) {
      updateLayoutState(currentLayoutState);
    }
  }

  /**
   * Used by the pinLogin success and error events.
   */
  AnalyticsTracker analyticsTracker;
}
