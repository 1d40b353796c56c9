/*
 * Binds a fingerprint login dialog fragment to its inflated view tree and later releases it. The
 * constructor looks up each required view by id and stores it in the fragment's fields. It also
 * attaches debounced click listeners to the two buttons, which call the fragment's handlers, and
 * gathers views into two groups. unbind reverses all of this: it nulls the fields and detaches the
 * listeners, and it may run only once per binding.
 */
package com.dalribex.login.fingerprintlogin;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;

import com.dalribex.R;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

public class FingerprintNativeImplLoginDialogFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind sets it to null; a null value marks the bindings as cleared.
   */
  private FingerprintNativeImplLoginDialogFragment target;

  /**
   * Kept separately from the fragment's button field so unbind can still remove this listener
   * after that field has been nulled.
   */
  private View positiveButtonView;

  private View negativeButtonView;

  /**
   * Each required lookup throws IllegalStateException, using the quoted description, when the id
   * is missing from source, so a layout without any of these views fails here rather than later.
   */
  public FingerprintNativeImplLoginDialogFragment_ViewBinding(final FingerprintNativeImplLoginDialogFragment target, View source) {
    this.target = target;

    target.mFingerprintStatusIcon = Utils.findRequiredViewAsType(source, R.id.image_fingerprint_icon, "field 'mFingerprintStatusIcon'", ImageSwitcher.class);
    target.mFingerprintTitleText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_title, "field 'mFingerprintTitleText'", TextView.class);
    target.mFingerprintContentText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_content, "field 'mFingerprintContentText'", TextView.class);
    target.mFingerprintStatusText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_status, "field 'mFingerprintStatusText'", TextSwitcher.class);
    View view;
    // The description names both the field and the click method, so a missing button reports
    // everything that depends on it.
    view = Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton' and method 'onPositiveButtonClicked'");
    target.mFingerprintPositiveButton = Utils.castView(view, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton'", TextView.class);
    positiveButtonView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap does
    // not run onPositiveButtonClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPositiveButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton' and method 'onNegativeButtonClicked'");
    target.mFingerprintNegativeButton = Utils.castView(view, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton'", TextView.class);
    negativeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNegativeButtonClicked();
      }
    });
    target.mFingerprintContainerLayout = Utils.findRequiredViewAsType(source, R.id.fingerprint_container, "field 'mFingerprintContainerLayout'", RelativeLayout.class);
    target.mFingerprintProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_fingerprint_dialog, "field 'mFingerprintProgressBar'", ProgressBar.class);
    // Seven views in this order: title, container, content, icon, status text, negative button and
    // positive button.
    target.mStatusDialogViews = Utils.listFilteringNull(new View[]{Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.image_fingerprint_icon, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.text_fingerprint_status, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mStatusDialogViews'"), Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mStatusDialogViews'")});
    // Four of those views: title, container, content and positive button; the icon, status text
    // and negative button are left out.
    target.mDefaultDialogViews = Utils.listFilteringNull(new View[]{Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mDefaultDialogViews'"), Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mDefaultDialogViews'"), Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mDefaultDialogViews'"), Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mDefaultDialogViews'")});
  }

  @Override
  public void unbind() {
    // The field is cleared right after the null check, so a second call reaches the throw instead
    // of nulling the fragment's fields again.
    FingerprintNativeImplLoginDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFingerprintStatusIcon = null;
    target.mFingerprintTitleText = null;
    target.mFingerprintContentText = null;
    target.mFingerprintStatusText = null;
    target.mFingerprintPositiveButton = null;
    target.mFingerprintNegativeButton = null;
    target.mFingerprintContainerLayout = null;
    target.mFingerprintProgressBar = null;
    target.mStatusDialogViews = null;
    target.mDefaultDialogViews = null;

    // The anonymous listeners capture the fragment, so removing them keeps the views from holding
    // the fragment after unbind.
    positiveButtonView.setOnClickListener(null);
    positiveButtonView = null;
    negativeButtonView.setOnClickListener(null);
    negativeButtonView = null;
  }
}
