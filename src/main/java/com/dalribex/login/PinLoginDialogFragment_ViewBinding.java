/*
 * ButterKnife binding that finds the PIN dialog's views in a source view, stores them in the
 * fragment's fields and wires the normal-login and OK buttons to the fragment's click handlers.
 * The constructor does every lookup at once, so each bound id must exist in the layout with the
 * stated type. unbind reverses this once: it clears every field and both click listeners, and a
 * second call throws.
 */
package com.dalribex.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.dalribex.R;
import com.dalribex.ui.common.widget.PinView;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

public class PinLoginDialogFragment_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private PinLoginDialogFragment target;

    /**
     * Kept only so unbind can detach the click listener.
     */
    private View normalLoginButtonView;

    private View confirmButtonView;

    public PinLoginDialogFragment_ViewBinding(final PinLoginDialogFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException when the id is missing or the view
        // has another type; the quoted text names the field in that message.
        target.layoutPinDialog = Utils.findRequiredViewAsType(source, R.id.layout_pin_dialog, "field 'layoutPinDialog'", RelativeLayout.class);
        target.mPinLoginContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_pin_login_container, "field 'mPinLoginContainerLayout'", ConstraintLayout.class);
        target.mDialogContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_dialog_container, "field 'mDialogContainerLayout'", RelativeLayout.class);
        target.mBrandLogoImage = Utils.findRequiredViewAsType(source, R.id.image_brand_logo, "field 'mBrandLogoImage'", ImageView.class);
        target.mPinLoginProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_pin_login, "field 'mPinLoginProgressBar'", ProgressBar.class);
        target.mPinDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_details, "field 'mPinDetailsText'", TextView.class);
        target.mPinEditText = Utils.findRequiredViewAsType(source, R.id.edit_text_pin_login, "field 'mPinEditText'", PinView.class);
        target.mLoginErrorDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_error_details, "field 'mLoginErrorDetailsText'", TextView.class);
        // Looked up as a plain View first so the same view can be cast into the field and also
        // given the click listener.
        View viewNormalLogin = Utils.findRequiredView(source, R.id.button_normal_login, "field 'mNormalLoginButton' and method 'onNormalLoginButtonClicked'");
        target.mNormalLoginButton = Utils.castView(viewNormalLogin, R.id.button_normal_login, "field 'mNormalLoginButton'", TextView.class);
        normalLoginButtonView = viewNormalLogin;
        // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
        // handled, so a quick double tap calls the handler once.
        viewNormalLogin.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onNormalLoginButtonClicked();
            }
        });
        target.mDialogTitleText = Utils.findRequiredViewAsType(source, R.id.text_dialog_title, "field 'mDialogTitleText'", TextView.class);
        target.mDialogDetailsText = Utils.findRequiredViewAsType(source, R.id.text_dialog_details, "field 'mDialogDetailsText'", TextView.class);
        // The OK button gets no field, only its click handler.
        View viewOk = Utils.findRequiredView(source, R.id.button_pin_ok, "method 'onConfirmButtonClicked'");
        confirmButtonView = viewOk;
        viewOk.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onConfirmButtonClicked();
            }
        });
        // The list holds the PIN input, the details text and the normal-login button, the same
        // views already bound above; listFilteringNull leaves out any null entries.
        target.mPinInputDialogViews = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.edit_text_pin_login, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.text_pin_login_details, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.button_normal_login, "field 'mPinInputDialogViews'"));
    }

    @Override
    public void unbind() {
        PinLoginDialogFragment target = this.target;
        // A second unbind throws instead of clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layoutPinDialog = null;
        target.mPinLoginContainerLayout = null;
        target.mDialogContainerLayout = null;
        target.mBrandLogoImage = null;
        target.mPinLoginProgressBar = null;
        target.mPinDetailsText = null;
        target.mPinEditText = null;
        target.mLoginErrorDetailsText = null;
        target.mNormalLoginButton = null;
        target.mDialogTitleText = null;
        target.mDialogDetailsText = null;
        target.mPinInputDialogViews = null;

        // Removing the listeners stops the views from calling back into the fragment after unbind.
        normalLoginButtonView.setOnClickListener(null);
        normalLoginButtonView = null;

        confirmButtonView.setOnClickListener(null);
        confirmButtonView = null;
    }
}
