/*
 * Binds the snackbar of a BaseActivity: the constructor finds the required view by id in the
 * source view and assigns it, and unbind clears that field again.
 */
package com.dalribex.ui.base;

import android.view.View;

import butterknife.Unbinder;

import com.dalribex.R;
import com.dalribex.ui.common.widget.CustomSnackbar;

import butterknife.internal.Utils;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    target.mSnackbar = Utils.findRequiredViewAsType(source, R.id.custom_snackbar_internet_connection, "field 'mSnackbar'", CustomSnackbar.class);
  }

  @Override
  public void unbind() {
    BaseActivity target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSnackbar = null;
  }
}
