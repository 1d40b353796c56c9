/*
 * Holder for the load-more row. The progress bar takes the lp_progress_bar_image drawable when the
 * resources resolve it, and otherwise keeps its default indeterminate drawable. The row's
 * accessibility text is its displayed text.
 */
package app.chat.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import holders.BaseMessageViewHolder;
import logging.Logger;

public class LoadMoreViewHolder extends BaseMessageViewHolder {

    private static final String TAG = LoadMoreViewHolder.class.getSimpleName();

    public LoadMoreViewHolder(View view) {
        super(view);
        ProgressBar progressBar = (ProgressBar) view.findViewById(LpIds.progressBar);
        try {
            Resources resources = view.getResources();
            // If the drawable does not resolve, getDrawable throws NotFoundException, which is
            // caught below. The progress bar then keeps its default drawable.
            Drawable drawable = resources.getDrawable(DrawableRes.lp_progress_bar_image);
            Logger.instance.debug(TAG,"AmsLoadMoreViewHolder: lp_progress_bar_image provided by host app. Replacing...");
            progressBar.setIndeterminateDrawable(drawable);
        } catch (Resources.NotFoundException e){
            // ignore
        }
        // applyStyle is called from the constructor, so an override runs before the fields of its
        // own subclass are initialized.
        applyStyle();
    }

    @Override
    public void setAccessibilityDescription() {
        setAccessibilityText(messageView.getText().toString());
    }

    /**
     * Empty in this class, so calling it changes nothing.
     */
    public void applyStyle() {
    }
}
