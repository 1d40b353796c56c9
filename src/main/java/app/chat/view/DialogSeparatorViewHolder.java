/*
 * Shows a dialog separator row that is only a coloured line; its text view is hidden from the
 * start. collapse(true) shrinks the row to zero height and hides the line, and collapse(false)
 * changes nothing, so a collapsed row stays collapsed.
 */
package app.chat.view;

import android.view.View;
import android.view.ViewGroup;

import app.messaging.ui.ColorRes;
import app.messaging.ui.LpIds;

import holders.BaseMessageViewHolder;

import styling.ViewStyler;

public class DialogSeparatorViewHolder extends BaseMessageViewHolder {

    private View separatorLine;

    public DialogSeparatorViewHolder(View messageView) {
        super(messageView);
        separatorLine = messageView.findViewById(LpIds.lpui_dialog_separator_line);
        // Hidden at construction, and nothing here shows it again.
        messageText.setVisibility(View.GONE);
        applyTheme();
    }

    public void applyTheme() {
        ViewStyler.applyBackgroundColor(separatorLine, ColorRes.conversation_separator_text_color);
    }

    public void collapse(boolean shouldCollapse) {
        if (shouldCollapse) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = 0;
            rootView.setLayoutParams(layoutParams);
            separatorLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAccessibilityDescription() {
    }
}
