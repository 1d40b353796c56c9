/*
 * Shows a system message bubble whose text takes the system colour, and reads the shown text aloud
 * as its accessibility description.
 */
package app.chat.view;

import android.view.View;

import app.messaging.ui.ColorRes;

import holders.BaseMessageViewHolder;

import styling.ViewStyler;

public class SystemBubbleViewHolder extends BaseMessageViewHolder {

    public SystemBubbleViewHolder(View messageView) {
        super(messageView);

        applyTheme();
    }

    public void applyTheme() {
        ViewStyler.applyTextColor(messageText, ColorRes.system_bubble_text_color);
    }

    /**
     * Reads the text currently shown, so it must be called after the text is set.
     */
    @Override public void setAccessibilityDescription() {
        setAccessibilityText(messageText.getText().toString());
    }
}
