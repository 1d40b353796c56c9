/*
 * Shows controller message text. Markdown links become colored clickable spans handled by
 * LinkMovementMethod. Other text goes through the base binding and gets a HyperlinkMovementMethod
 * only when it contains a URL. The accessibility text is whatever the text view shows afterwards.
 */
package app.chat.view;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.content.MarkdownUtils;
import app.markdown.MarkdownRenderer;
import links.HyperlinkMovementMethod;
import holders.BaseMessageViewHolder;
import app.messaging.ui.ColorRes;
import styling.ViewStyler;
import util2.MessageUtils;

public class MarkdownMessageViewHolder extends BaseMessageViewHolder {

    public MarkdownMessageViewHolder(View rootView) {
        super(rootView);
        applyTextColors();
    }

    public void applyTextColors() {
        ViewStyler.applyTextColor(messageView, ColorRes.conversation_controller_message_text_color);
    }

    @Override
    public void bindText(String message) {
        if (MarkdownUtils.hasMarkdownLink(message)) {
            // The link color is resolved from the holder's context and passed with the extracted
            // hyperlinks to build the spans.
            SpannableStringBuilder content = MarkdownRenderer.buildSpannable(
                    message,
                    MarkdownRenderer.extractHyperlinks(message),
                    ContextCompat.getColor(getContext(), ColorRes.controller_message_markdown_hyperlink_text_color));
            messageView.setText(content);
            // ClickableSpan taps need LinkMovementMethod, and accessible span support lets screen
            // readers activate the links.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            ViewCompat.enableAccessibleClickableSpanSupport(messageView);
        } else {
            super.bindText(message);
            // Text without a URL keeps whatever movement method the view already had.
            if (MessageUtils.containsUrl(message)) {
                messageView.setMovementMethod(new HyperlinkMovementMethod(null));
            }
        }
    }

    @Override
    public void setAccessibilityDescription() {
        // Reads the text back from the view, so it matches what was actually rendered.
        setAccessibilityText(messageView.getText().toString());
    }
}
