/*
 * Runs a platform BiometricPrompt and turns its outcome into one of four result codes, each shown
 * through a new dialog fragment. authenticate builds the prompt and then does one of two things:
 * it reports success at once when the request code in the extras is 3, or it starts authentication
 * with a fresh cancellation signal and callback. The callback and the negative-button handlers all
 * go through showResultDialog, passing on the same extras bundle that authenticate received.
 * Context, preferences, fragment manager and analytics must be supplied through the four-argument
 * constructor before authenticate or the callback run. Analytics events are logged for a user
 * cancel and for each failed attempt.
 */
package com.dalribex.login.fingerprintlogin;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentManager;

import app.session.AppPreferences;
import app.session.AuthFacade;

import com.dalribex.R;
import com.dalribex.login.BaseLoginFragment;

import di.FragmentInjector;

public class FingerprintLoginHandler extends BaseLoginFragment {

  /**
   * Replaced on every call to createCancellationSignal, so it always holds the signal passed to
   * the most recent prompt.
   */
  private CancellationSignal cancellationSignal;

  AuthFacade analytics;

  AppPreferences loginInfo;

  FragmentManager fragmentManager;

  Context context;

  /**
   * Result codes handed to the dialog fragment, one per outcome: canceled 60, success 61, lockout
   * 62, negative button 63.
   */
  protected static int RESULT_CANCELED = 60;

  protected static int RESULT_SUCCESS = 61;

  protected static int RESULT_LOCKOUT = 62;

  protected static int RESULT_NEGATIVE = 63;

  public FingerprintLoginHandler() {
  }

  /**
   * Supplies every collaborator that authenticate and the authentication callback read, including
   * the context used for strings and the main executor.
   */
  public FingerprintLoginHandler(Context context, AppPreferences loginInfo, FragmentManager fragmentManager, AuthFacade analytics) {
    this.context = context;
    this.loginInfo = loginInfo;
    this.fragmentManager = fragmentManager;
    this.analytics = analytics;
  }

  /**
   * Builds a new dialog for each outcome, passing the extras unchanged, and shows it under a fixed
   * tag.
   */
  private void showResultDialog(Bundle extras, int fragmentResultCode) {
      FingerprintNativeImplLoginDialogFragment resultDialogFragment = new FingerprintNativeImplLoginDialogFragment(extras, fragmentResultCode);
      resultDialogFragment.show(fragmentManager, "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT");
  }

  @Override
  protected void injectDependencies(FragmentInjector injector) {
    injector.inject(this);
  }

  @Override
  public void onLoginError(String error) {
  }

  @Override
  public void onLoginSuccess() {
  }

  @Override
  public void onGenericError() {
  }

  /**
   * The callback captures extras, so every dialog it opens receives the bundle that was passed to
   * authenticate.
   */
  private BiometricPrompt.AuthenticationCallback createAuthenticationCallback(Bundle extras) {
    return new BiometricPrompt.AuthenticationCallback() {
      @Override

      public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A user cancel is logged to analytics before the canceled dialog is shown below.
        if(errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED){
              analytics.logEvent("fingerprint - login canceled",
                context.getString(R.string.ga_fingerprint_label),
                context.getString(R.string.ga_fingerprint_cd3));
        }
        // Both temporary and permanent lockout map to the same code, so
        // BIOMETRIC_ERROR_LOCKOUT_PERMANENT also opens the dialog with 62; error codes not checked
        // here open no dialog.
        if((errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) ||
                (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT)) {
           showResultDialog(extras,RESULT_LOCKOUT);
        }

        if(errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
          showResultDialog(extras,RESULT_CANCELED);
        }
          super.onAuthenticationError(errorCode, errString);
      }

      @Override
      public void onAuthenticationFailed() {
        // A non-matching attempt only logs an event and opens no dialog.
        super.onAuthenticationFailed();
          analytics.logEvent("fingerprint - login fail",
            context.getString(R.string.ga_fingerprint_label),
            context.getString(R.string.ga_fingerprint_cd3));
      }

      @Override
      public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
      }

      @Override
      public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
        // The success dialog is shown before the superclass handler runs.
        showResultDialog(extras,RESULT_SUCCESS);
        super.onAuthenticationSucceeded(result);
      }
    };
  }

  private static void onCancelSignal() {
  }

  /**
   * Each call creates a new signal and overwrites the field; its cancel listener calls an empty
   * static method.
   */
  private CancellationSignal createCancellationSignal() {
    cancellationSignal = new CancellationSignal();
    cancellationSignal.setOnCancelListener(() -> onCancelSignal());
    return cancellationSignal;
  }

  /**
   * On API 30 and above, the "use password" button reports RESULT_NEGATIVE; dialog and which are
   * not read.
   */
  private void onNegativeButtonClickedApi30(Bundle extras, DialogInterface dialog, int which) {
    showResultDialog(extras,RESULT_NEGATIVE);
  }

  /**
   * Below API 30 the button does the same thing, showing the dialog with RESULT_NEGATIVE.
   */
  private void onNegativeButtonClicked(Bundle extras, DialogInterface dialog, int which) {
    showResultDialog(extras,RESULT_NEGATIVE);
  }

  /**
   * The prompt is always built, even when the request code below skips showing it.
   */
  public void authenticate(Bundle extras) {
    BiometricPrompt biometricPrompt;

    // setAllowedAuthenticators exists only from API 30 (R), so on newer devices only strong
    // biometrics are accepted and older devices use the builder's default.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      biometricPrompt = new BiometricPrompt.Builder(context)
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          .setTitle(String.format(context.getString(R.string.login_fingerprint_title)))
          .setDescription(String.format(context.getString(R.string.login_fingerprint_content), loginInfo.getUserFirstName()))
          .setNegativeButton(String.format(context.getString(R.string.login_fingerprint_use_password)),
              context.getMainExecutor(), (dialog, which) -> onNegativeButtonClickedApi30(extras, dialog, which))
          .build();
    } else {
      biometricPrompt = new BiometricPrompt.Builder(context)
          .setTitle(String.format(context.getString(R.string.login_fingerprint_title)))
          .setDescription(String.format(context.getString(R.string.login_fingerprint_content), loginInfo.getUserFirstName()))
          .setNegativeButton(String.format(context.getString(R.string.login_fingerprint_use_password)),
              context.getMainExecutor(), (dialog, which) -> onNegativeButtonClicked(extras, dialog, which))
          .build();
    }

    // extras must contain KEY_REQUEST_CODE, otherwise get returns null and equals throws. Only an
    // Integer 3 equals the boxed 3, so a Long or String value falls through to the real prompt.
    if (extras.get("KEY_REQUEST_CODE").equals(3)) {
      showResultDialog(extras,RESULT_SUCCESS);

    }
    else{
      // The main executor makes the callbacks, and the dialogs they show, run on the main thread.
      biometricPrompt.authenticate(createCancellationSignal(), context.getMainExecutor(), createAuthenticationCallback(extras));
    }
  }
}
