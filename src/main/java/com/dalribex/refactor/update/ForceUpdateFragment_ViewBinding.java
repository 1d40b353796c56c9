/*
 * Looks up the five views of the force-update layout by id, stores them in the fragment's fields
 * and routes debounced button clicks to onUpdateClicked. unbind clears the fields and the button
 * listener, and throws if it is called a second time.
 */
package com.dalribex.refactor.update;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.dalribex.R;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

public class ForceUpdateFragment_ViewBinding implements Unbinder {

  private ForceUpdateFragment target;

  /**
   * The button view is kept so that unbind can remove its click listener.
   */
  private View view;

  public ForceUpdateFragment_ViewBinding(ForceUpdateFragment target, View source) {
    this.target = target;

    target.mLogoImage = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogoImage'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleText'", TextView.class);
    target.mDescriptionText = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescriptionText'", TextView.class);
    target.mBottomHintText = Utils.findRequiredViewAsType(source, R.id.bottom_hint, "field 'mBottomHintText'", TextView.class);
    // The button is both a bound field and the click source, so the error description names the
    // field and the method.
    view = Utils.findRequiredView(source, R.id.button, "field 'mGoToButton' and method 'onUpdateClicked'");
    target.mGoToButton = Utils.castView(view, R.id.button, "field 'mGoToButton'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onUpdateClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ForceUpdateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogoImage = null;
    target.mTitleText = null;
    target.mDescriptionText = null;
    target.mBottomHintText = null;
    target.mGoToButton = null;

    view.setOnClickListener(null);
    view = null;
  }
}
