/*
 * Shows a conversation separator row made of a text label and a line, both tinted with the same
 * colour resource. collapse hides parts of it: the whole row shrinks to zero size only when both
 * flags are true, and false flags never make anything visible again.
 */
package app.chat.view;

import android.view.View;
import android.view.ViewGroup;

import app.messaging.ui.ColorRes;
import app.messaging.ui.LpIds;

import holders.BaseMessageViewHolder;

import styling.ViewStyler;

public class ConversationSeparatorViewHolder extends BaseMessageViewHolder {

    private View separatorLine;

    public ConversationSeparatorViewHolder(View messageView) {
        super(messageView);

        separatorLine = messageView.findViewById(LpIds.lpui_conversation_separator_line);

        applyTheme();
    }

    public void applyTheme() {
        ViewStyler.applyTextColor(messageText, ColorRes.conversation_separator_text_color);
        ViewStyler.applyBackgroundColor(separatorLine, ColorRes.conversation_separator_text_color);
    }

    /**
     * Both true hides the root and zeroes its size; one true hides only that child. Example:
     * collapse(true, false) hides just the text.
     */
    public void collapse(boolean collapseBody, boolean collapseSeparator) {
        if (collapseBody && collapseSeparator) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            rootView.setVisibility(View.GONE);
            layoutParams.height = 0;
            layoutParams.width = 0;
            rootView.setLayoutParams(layoutParams);
            // The children are hidden too, so later turning only the root visible again still
            // shows neither.
            messageText.setVisibility(View.GONE);
            separatorLine.setVisibility(View.GONE);
        } else {
            if (collapseBody) {
                messageText.setVisibility(View.GONE);
            }

            if (collapseSeparator) {
                separatorLine.setVisibility(View.GONE);
            }
        }
    }

    @Override public void setAccessibilityDescription() {
        setAccessibilityText(messageText.getText().toString());
    }
}
