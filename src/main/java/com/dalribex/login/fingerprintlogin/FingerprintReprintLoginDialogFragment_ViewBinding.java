/*
 * Looks up views in the dialog's inflated layout by id and stores them in the reprint fingerprint
 * fragment's fields. It wires the positive and negative buttons to debounced click handlers and
 * fills two lists of views: one for the status layout and one for the default layout. The
 * constructor binds everything once per source view, and unbind clears those references and
 * detaches both listeners. A second call to unbind throws.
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

public class FingerprintReprintLoginDialogFragment_ViewBinding implements Unbinder {

  /**
   * Set to null by unbind, which uses it as the marker that the bindings are still live.
   */
  private FingerprintReprintLoginDialogFragment target;

  /**
   * The two button views are kept so that unbind can remove their click listeners.
   */
  private View view;
  private View view1;

  public FingerprintReprintLoginDialogFragment_ViewBinding(FingerprintReprintLoginDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent from source or the view is not of the
    // given type; the quoted text names the field in that error.
    target.mFingerprintStatusIcon = Utils.findRequiredViewAsType(source, R.id.image_fingerprint_icon, "field 'mFingerprintStatusIcon'", ImageSwitcher.class);
    target.mFingerprintTitleText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_title, "field 'mFingerprintTitleText'", TextView.class);
    target.mFingerprintContentText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_content, "field 'mFingerprintContentText'", TextView.class);
    target.mFingerprintStatusText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_status, "field 'mFingerprintStatusText'", TextSwitcher.class);
    // The description names both the field and the click method, because this one view serves
    // both.
    view = Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton' and method 'onPositiveButtonClicked'");
    target.mFingerprintPositiveButton = Utils.castView(view, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton'", TextView.class);
    // The debounced listener keeps a rapid double tap from calling onPositiveButtonClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPositiveButtonClicked();
      }
    });
    view1 = Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton' and method 'onNegativeButtonClicked'");
    target.mFingerprintNegativeButton = Utils.castView(view1, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton'", TextView.class);
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNegativeButtonClicked();
      }
    });
    target.mFingerprintContainerLayout = Utils.findRequiredViewAsType(source, R.id.fingerprint_container, "field 'mFingerprintContainerLayout'", RelativeLayout.class);
    target.mFingerprintProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_fingerprint_dialog, "field 'mFingerprintProgressBar'", ProgressBar.class);
    // Every entry comes from findRequiredView, so the null filtering never drops anything here.
    // The list holds all seven views in this order, including both buttons and the status icon and
    // text.
    target.mStatusDialogViews = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.image_fingerprint_icon, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.text_fingerprint_status, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mStatusDialogViews'"),
        Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mStatusDialogViews'"));
    // The default list holds only four views: title, container, content and positive button. The
    // icon, the status text and the negative button are left out.
    target.mDefaultDialogViews = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mDefaultDialogViews'"),
        Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mDefaultDialogViews'"),
        Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mDefaultDialogViews'"),
        Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mDefaultDialogViews'"));
  }

  @Override
  public void unbind() {
    FingerprintReprintLoginDialogFragment target = this.target;
    // A repeated call fails here, because target was already cleared by the earlier call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so the check above catches any later call.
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

    // Removing the listeners stops the button views from holding anonymous classes that reference
    // target.
    view.setOnClickListener(null);
    view = null;
    view1.setOnClickListener(null);
    view1 = null;
  }
}
