/*
 * Shows a chat bubble sent by the brand. Styling and the brand logo are applied once in the
 * constructor. The text is bound with optional clickable links whose taps go to the given action
 * handler. The accessibility text is built from the agent label, the text, the received label and
 * the timestamp.
 */
package app.chat.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import actions.MessageActionHandler;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import holders.BaseMessageViewHolder;
import links.HyperlinkMovementMethod;
import styling.ViewStyler;

public class BrandBubbleViewHolder extends BaseMessageViewHolder {

    private ImageView brandAvatar;
    protected MessageActionHandler actionHandler;

    public BrandBubbleViewHolder(View rootView, MessageActionHandler actionHandler) {
        super(rootView);
        this.actionHandler = actionHandler;
        brandAvatar = rootView.findViewById(LpIds.lpui_brand_bubbleAvatar);
        // Style is applied in the constructor. applyBrandStyle is public, so it can be called
        // again to reapply colors and the logo.
        applyBrandStyle();
    }

    public void applyBrandStyle() {
        ViewStyler.applyStroke(messageView, ColorRes.brand_bubble_stroke_color, DimenRes.brand_bubble_stroke_width);
        ViewStyler.applyBackgroundColor(messageView, ColorRes.brand_bubble_background_color);
        ViewStyler.applyTextColor(messageView, ColorRes.brand_bubble_message_text_color);
        ViewStyler.applyTextColor(timestampView, ColorRes.brand_bubble_timestamp_text_color);
        ViewStyler.applyLinkTextColor(messageView, ColorRes.brand_bubble_message_link_text_color);
        brandAvatar.setImageResource(DrawableRes.lp_messaging_ui_brand_logo);
    }

    public void bindBrandMessage(String message, boolean linkable) {
        messageView.setLinksClickable(linkable);

        if (linkable) {
            // The movement method is set before binding, so link taps reach the handler.
            // Accessible clickable spans are enabled only when containsLinks finds spans in the
            // bound text.
            messageView.setMovementMethod(new HyperlinkMovementMethod(actionHandler));
            bindText(message);
            if (containsLinks(messageView)) {
                ViewCompat.enableAccessibleClickableSpanSupport(messageView);
            }
        } else {
            bindText(message);
        }
    }

    @Override
    public void setAccessibilityDescription() {
        Context context = getContext();
        if (context != null) {
            String agentTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_agent);
            String receivedTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_received);
            // Always uses the received label, with no check on whether the message was sent.
            setAccessibilityText(agentTag + ": " + messageView.getText().toString() + ", " + receivedTag + " " + timestamp);
        }
    }
}
