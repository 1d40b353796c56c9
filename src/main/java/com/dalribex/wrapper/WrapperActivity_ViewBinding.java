/*
 * Binds the optional rate card view onto WrapperActivity and clears it again on unbind. A layout
 * without the view leaves the field null instead of failing. After the first unbind the target is
 * cleared, so a second call throws.
 */
package com.dalribex.wrapper;

import android.view.View;

import com.dalribex.R;
import com.dalribex.ui.base.BaseActivity_ViewBinding;
import com.dalribex.ui.common.widget.RateMyApp;

import butterknife.internal.Utils;

public class WrapperActivity_ViewBinding extends BaseActivity_ViewBinding {
    private WrapperActivity target;

    public WrapperActivity_ViewBinding(WrapperActivity target, View source) {
        super(target, source);
        this.target = target;

        target.rateMyAppCard = Utils.findOptionalViewAsType(source, R.id.rma_container, "field 'rateMyAppCard'", RateMyApp.class);
    }

    @Override
    public void unbind() {
        WrapperActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes a repeated unbind hit the exception above.
        this.target = null;

        target.rateMyAppCard = null;

        super.unbind();
    }
}
