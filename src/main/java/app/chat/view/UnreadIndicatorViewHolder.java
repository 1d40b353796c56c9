/*
 * Shows the unread-messages indicator bubble with its own text colour and background tint.
 * bindState replaces the label with "EXTRA_MESSAGE_TEXT" from the state Bundle when present, then
 * refreshes the accessibility text from what is shown.
 */
package app.chat.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.messaging.ui.ColorRes;

import holders.BaseMessageViewHolder;

import styling.ViewStyler;

import metadata.MessageMetadata;

public class UnreadIndicatorViewHolder extends BaseMessageViewHolder {
    public UnreadIndicatorViewHolder(View messageView) {
        super(messageView);

        applyTheme();
    }

    public void applyTheme() {
        ViewStyler.applyTextColor(messageText, ColorRes.unread_indicator_bubble_text_color);
        // A background tint rather than a background replacement, so the bubble keeps its shape
        // drawable.
        ViewStyler.applyBackgroundTint(messageText, ColorRes.unread_indicator_bubble_background_color);
    }

    @Override public void bindState(Bundle state, MessageMetadata messageMetadata) {
        super.bindState(state, messageMetadata);

        // An absent or empty value keeps the current label, and the accessibility text below is
        // still rebuilt from it.
        final String text = state.getString("EXTRA_MESSAGE_TEXT", null);
        if (!TextUtils.isEmpty(text)) {
            bindText(text);
        }

        setAccessibilityDescription();
    }

    @Override public void setAccessibilityDescription() {
        setAccessibilityText(messageText.getText().toString());
    }
}
