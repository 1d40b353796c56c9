/*
 * Gives a single PIN box two custom drawable states, masked and focused, so a state-list drawable
 * can style it. Each setter changes its flag and calls refreshDrawableState, which rebuilds the
 * states through onCreateDrawableState so the matching state sets are merged in.
 */
package com.dalribex.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dalribex.R;

public final class SinglePinBox extends View {

    private static final int[] focusedStateSet = new int[]{ R.attr.state_focused };
    private static final int[] maskedStateSet = new int[]{ R.attr.state_masked };

    /**
     * This flag is separate from View's own focus and is read only when the drawable state is
     * rebuilt.
     */
    private boolean focused = false;
    private boolean masked = false;

    public SinglePinBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SinglePinBox(Context context) {
        this(context, null);
    }

    /**
     * Uses the theme's singlePinBoxStyle attribute for default styling.
     */
    public SinglePinBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.singlePinBoxStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserve room for the two custom states (masked and focused)
        final int[] drawableStates = super.onCreateDrawableState(extraSpace + 2);
        if (masked) {
            mergeDrawableStates(drawableStates, maskedStateSet);
        }
        if (focused) {
            mergeDrawableStates(drawableStates, focusedStateSet);
        }
        return drawableStates;
    }

    public void setFocused(boolean focused) {
        // Skipping unchanged values avoids needless rebuilds of the drawable state.
        if (this.focused != focused) {
            this.focused = focused;
            refreshDrawableState();
        }
    }

    public void setMasked(boolean masked) {
        if (this.masked != masked) {
            this.masked = masked;
            refreshDrawableState();
        }
    }
}
