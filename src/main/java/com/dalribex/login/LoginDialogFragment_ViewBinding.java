/*
 * Connects LoginDialogFragment's view fields and click handlers to the inflated view. The
 * constructor looks up each id in source, stores the result in the fragment's fields and attaches
 * a click listener to each clickable view, and unbind clears all of it. Views that carry listeners
 * are also kept in this object, so unbind can still remove their listeners after the fragment
 * fields are nulled. The constructor must run first, and a second unbind throws
 * IllegalStateException.
 */
package com.dalribex.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.d_2;

import com.dalribex.R;
import com.dalribex.login.widget.SinglePinBox;

public class LoginDialogFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which also marks that the bindings were cleared.
   */
  private LoginDialogFragment target;

  /**
   * Clickable views kept only so unbind can remove their listeners.
   */
  private View closeButtonView;

  private View continueButtonView;

  private View normalLoginButtonView;

  private View setMobilePinButtonView;

  private View noThanksButtonView;

  public LoginDialogFragment_ViewBinding(final LoginDialogFragment target, View source) {
    this.target = target;

    View view;
    target.mTitleText = d_2.a(source, R.id.text_login_title, "field 'mTitleText'", TextView.class);
    target.mDetailsText = d_2.a(source, R.id.text_login_details, "field 'mDetailsText'", TextView.class);
    target.mSetPinButtonsLayout = d_2.a(source, R.id.layout_login_set_pin_buttons, "field 'mSetPinButtonsLayout'", LinearLayout.class);
    target.mSetPinPasscodeLayout = d_2.a(source, R.id.layout_login_set_pin_passcode, "field 'mSetPinPasscodeLayout'", LinearLayout.class);
    target.mHiddenPinEditText = d_2.a(source, R.id.edit_text_login_pin, "field 'mHiddenPinEditText'", EditText.class);
    target.mPasswordEditText = d_2.a(source, R.id.edit_text_login_password, "field 'mPasswordEditText'", EditText.class);
    // Each clickable view is looked up once, cast into its field, kept for unbind and given a
    // listener built with this binding and the target.
    view = d_2.a(source, R.id.button_login_close, "field 'mCloseButton' and method 'onCloseOrNoThanksButtonClicked'");
    target.mCloseButton = d_2.b(view, R.id.button_login_close, "field 'mCloseButton'", ImageButton.class);
    closeButtonView = view;
    view.setOnClickListener(new CloseButtonClickListener(this, target));
    view = d_2.a(source, R.id.button_login_continue, "field 'mContinueButton' and method 'onContinueButtonClicked'");
    target.mContinueButton = d_2.b(view, R.id.button_login_continue, "field 'mContinueButton'", Button.class);
    continueButtonView = view;
    view.setOnClickListener(new ContinueButtonClickListener(this, target));
    view = d_2.a(source, R.id.button_login_normal_login, "field 'mNormalLoginButton' and method 'onNormalLoginButtonClicked'");
    target.mNormalLoginButton = d_2.b(view, R.id.button_login_normal_login, "field 'mNormalLoginButton'", Button.class);
    normalLoginButtonView = view;
    view.setOnClickListener(new NormalLoginButtonClickListener(this, target));
    // The no-thanks button has no field and shares onCloseOrNoThanksButtonClicked with the close
    // button, so both report whatever the request code selects.
    view = d_2.a(source, R.id.button_login_no_thanks, "method 'onCloseOrNoThanksButtonClicked'");
    noThanksButtonView = view;
    view.setOnClickListener(new NoThanksButtonClickListener(this, target));
    // The set mobile PIN button has no field either, and its listener leads to
    // showPinInputCodeScreen.
    view = d_2.a(source, R.id.button_login_set_mobile_pin, "method 'showPinInputCodeScreen'");
    setMobilePinButtonView = view;
    view.setOnClickListener(new SetMobilePinButtonClickListener(this, target));
    // The array order, digit 1 to 4, becomes the list order that updatePinBoxes and resetPinInput
    // use for index positions.
    target.mDigitsPinBoxList = d_2.a(new SinglePinBox[]{
        d_2.a(source, R.id.single_pin_box_digit_1, "field 'mDigitsPinBoxList'", SinglePinBox.class),
        d_2.a(source, R.id.single_pin_box_digit_2, "field 'mDigitsPinBoxList'", SinglePinBox.class),
        d_2.a(source, R.id.single_pin_box_digit_3, "field 'mDigitsPinBoxList'", SinglePinBox.class),
        d_2.a(source, R.id.single_pin_box_digit_4, "field 'mDigitsPinBoxList'", SinglePinBox.class)});
  }

  @Override
  public void unbind() {
    LoginDialogFragment target = this.target;
    // Reading and clearing target first makes any second call fail here, before any view is
    // touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mDetailsText = null;
    target.mSetPinButtonsLayout = null;
    target.mSetPinPasscodeLayout = null;
    target.mHiddenPinEditText = null;
    target.mPasswordEditText = null;
    target.mCloseButton = null;
    target.mContinueButton = null;
    target.mNormalLoginButton = null;
    target.mDigitsPinBoxList = null;

    // Removing the listeners drops their references to the target fragment, which each listener
    // was built with.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    continueButtonView.setOnClickListener(null);
    continueButtonView = null;
    normalLoginButtonView.setOnClickListener(null);
    normalLoginButtonView = null;
    noThanksButtonView.setOnClickListener(null);
    noThanksButtonView = null;
    setMobilePinButtonView.setOnClickListener(null);
    setMobilePinButtonView = null;
  }
}
