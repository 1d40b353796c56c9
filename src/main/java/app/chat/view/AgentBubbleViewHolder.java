/*
 * Shows a chat bubble for an agent message: the avatar, the message text with optional clickable
 * links, the theme colors and the accessibility text. Clicks and long presses on the bubble go to
 * the MessageActionHandler set through setActionHandler. Without a handler, a long press returns
 * false and a click does nothing. bindMessage stores in hasLinks whether any links were found, and
 * setAccessibilityDescription reads that flag. For the link tag to be correct, bindMessage must
 * therefore run first. bindState restores an avatar URL from the saved Bundle after the base class
 * has restored its own state.
 */
package app.chat.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import actions.MessageActionHandler;
import app.content.PicassoProvider;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.BoolResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import avatar.AvatarTransformation;
import config.Config;
import holders.BaseMessageViewHolder;
import links.HyperlinkMovementMethod;
import metadata.MessageMetadata;
import styling.ViewStyler;
import util2.MessageUtils;

public class AgentBubbleViewHolder extends BaseMessageViewHolder {

    protected ImageView avatarView;
    protected String agentName;
    protected MessageActionHandler actionHandler;
    /**
     * Written only by bindMessage. When true, setAccessibilityDescription adds the link label and
     * also sets the content description of messageView.
     */
    protected boolean hasLinks;

    public AgentBubbleViewHolder(View rootView) {
        super(rootView);
        avatarView = rootView.findViewById(LpIds.lpui_agent_bubbleAvatar);
        // The placeholder avatar is shown from the start, so the view has an image before any URL
        // arrives through setAvatarUrl or bindState.
        avatarView.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);
        // Runs after super(rootView), because it reads messageView. If messageView is null, no
        // listeners are installed.
        setupClickListeners();
    }

    private void onBubbleClick(View view) {
        performAction();
    }

    private boolean onBubbleLongClick(View rootView) {
        // Haptic feedback fires before the long press is handled, even when no action handler is
        // set.
        performHaptic();
        return handleLongPress();
    }

    private void loadAvatar(String url) {
        // A null or empty URL shows the placeholder tinted with the avatar icon color through a
        // MULTIPLY filter.
        if (TextUtils.isEmpty(url)) {
            avatarView.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);
            avatarView.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorRes.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            // The tint is cleared so it does not remain from an earlier empty-URL bind and color
            // the downloaded picture. The placeholder stays visible until Picasso replaces it.
            avatarView.setColorFilter(null);
            avatarView.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);
            PicassoProvider.getPicasso(avatarView.getContext())
                    .load(url)
                    .transform(new AvatarTransformation())
                    .into(avatarView);
        }
    }

    public void applyBubbleTheme() {
        ViewStyler.applyStroke(messageView, ColorRes.agent_bubble_stroke_color, DimenRes.agent_bubble_stroke_width);
        ViewStyler.applyBackgroundColor(messageView, ColorRes.agent_bubble_background_color);
        ViewStyler.applyTextColor(messageView, ColorRes.agent_bubble_message_text_color);
        ViewStyler.applyTextColor(timestampView, ColorRes.agent_bubble_timestamp_text_color);
        ViewStyler.applyLinkTextColor(messageView, ColorRes.agent_bubble_message_link_text_color);
    }

    protected String getAccessibilitySender() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // Sent messages get an empty sender tag, and received ones get the localized received
        // label.
        return isSent() ? "" : context.getResources().getString(AccessibilityStringResources.lp_accessibility_received);
    }

    public boolean handleLongPress() {
        // Returning false tells the view system that the long press was not consumed.
        if (actionHandler == null) {
            return false;
        } else {
            return consumeAction(actionHandler.createLongPressAction(getMetadata(), this, null));
        }
    }

    protected void performAction() {
        MessageActionHandler handler = actionHandler;
        if (handler != null && handler.isClickable()) {
            handleAction(handler.createClickAction(getMetadata(), this, null));
        }
    }

    public void setAvatarUrl(String url) {
        loadAvatar(url);
    }

    public void showBrandLogo() {
        avatarView.setImageResource(DrawableRes.lp_messaging_ui_brand_logo);
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setActionHandler(MessageActionHandler handler) {
        this.actionHandler = handler;
    }

    public void bindMessage(String message, boolean linkable) {
        // A mask of 0 turns off the framework's own link detection, so links come only from
        // applyLinks.
        messageView.setAutoLinkMask(0);
        messageView.setLinksClickable(linkable);

        if (linkable) {
            // The movement method is installed before the text is bound, so taps on link spans
            // reach the action handler.
            messageView.setMovementMethod(new HyperlinkMovementMethod(actionHandler));
            bindText(message);
            applyLinks();
            // The link checks run on the view after applyLinks. Only when spans exist are
            // accessible clickable spans enabled and the text view made important for
            // accessibility.
            if (containsLinks(messageView)) {
                ViewCompat.enableAccessibleClickableSpanSupport(messageView);
                this.hasLinks = true;
                messageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else {
                this.hasLinks = false;
                messageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        } else {
            bindText(message);
            this.hasLinks = false;
            messageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // When emoji enlargement is enabled, the size depends on the emoji count of the raw
        // message. One emoji gets xxxxlarge, two get xxxlarge, and 0 or 3 or more get regular.
        // getDimension already returns pixels, and the value is truncated to int. Setting it with
        // COMPLEX_UNIT_PX avoids scaling it a second time.
        if (Config.getBoolean(BoolResources.is_enable_enlarge_emojis)) {
            int emojiCount = MessageUtils.countEmojis(message);
            int textSize;
            switch (emojiCount) {
                case 1:
                    textSize = (int) messageView.getContext().getResources().getDimension(DimenRes.xxxxlarge_text_size);
                    break;

                case 2:
                    textSize = (int) messageView.getContext().getResources().getDimension(DimenRes.xxxlarge_text_size);
                    break;

                default:
                    textSize = (int) messageView.getContext().getResources().getDimension(DimenRes.regular_text_size);
                    break;
            }
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    protected void setupClickListeners() {
        if (messageView == null) {
            return;
        }
        // The lambda parameter hides the field of the same name: it is the view that was clicked.
        setBubbleClickListener(messageView -> onBubbleClick(messageView));
        setBubbleLongClickListener(messageView -> onBubbleLongClick(messageView));
    }

    @Override
    public void bindState(Bundle savedState, MessageMetadata metadata) {
        super.bindState(savedState, metadata);
        // When the key is absent, the avatar currently shown is left unchanged.
        String avatarUrl = savedState.getString("EXTRA_AGENT_AVATAR", null);
        if (avatarUrl != null) {
            setAvatarUrl(avatarUrl);
        }
    }

    @Override
    public void onRebind() {
        super.onRebind();
        // The theme is applied again after the base rebind, so the colors override anything the
        // base class reset.
        applyBubbleTheme();
    }

    @Override
    public void setAccessibilityDescription() {
        Context context = getContext();
        if (context != null) {
            String agentTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_agent);
            String receivedTag = getAccessibilitySender();
            String linkTag = "";
            // Without links, linkTag stays empty and the content description of messageView is not
            // touched.
            if (hasLinks) {
                linkTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_link);
                messageView.setContentDescription(getMessageText() + ", " + linkTag + ", " + receivedTag + " " + timestamp);
            }
            // The result reads as the agent label, a space, the agent name or nothing, a colon and
            // the displayed text, then the link label, the sender tag and the timestamp, separated
            // by commas.
            setAccessibilityText(agentTag +
                    " " +
                    (!TextUtils.isEmpty(agentName) ? agentName : "") +
                    ": " +
                    messageView.getText().toString() +
                    ", " +
                    linkTag +
                    ", " +
                    receivedTag +
                    " " +
                    timestamp);

        }
    }
}
