package app.chat.view;

import android.view.View;

import app.messaging.ui.ColorRes;

import holder.BaseMessageViewHolder;

import theming.ViewHelper;

/**
 * Row for system messages; only the text colour is themed.
 */
public class SystemBubbleViewHolder extends BaseMessageViewHolder {

    public SystemBubbleViewHolder(View messageView) {
        super(messageView);

        applyTheme();
    }

    public void applyTheme() {
        ViewHelper.setTextColor(messageText, ColorRes.system_bubble_text_color);
    }

    /**
     * The spoken description is the visible text as it is.
     */
    @Override public void describeContent() {
        setDescription(messageText.getText().toString());
    }
}
