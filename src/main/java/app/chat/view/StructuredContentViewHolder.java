/*
 * Renders an agent's structured-content message into a bubble and builds its accessibility text.
 * bindStructuredContent creates a fresh StructuredContentView on each bind, registers the shared
 * log sink once, parses the message JSON, and either hides the bubble or loads the content into
 * the container; any exception puts a failure text there instead. The renderer calls back through
 * ContentCallback to load images and hide content. Two static flags are shared by all holders: one
 * limits sink registration to a single call, the other drops log lines that re-enter the sink
 * while one is being forwarded.
 */
package app.chat.view;

import app.views.ContentCallback;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.analytics.Analytics;

import auth.AuthParams;

import app.conversation.CacheEntry;

import app.content.LocaleManager;
import app.content.PicassoProvider;

import app.events.JsonCallback;
import app.events.EventCallback;

import com.squareup.picasso.Callback;

import logging.Logger;

import app.logging.LogLevel;

import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.ColorRes;
import app.messaging.ui.LayoutIds;
import app.messaging.ui.ViewIds;

import app.structuredcontent.StructuredContentView;

import links.HyperlinkMovementMethod;

import styling.ViewStyler;

import errors.codes.ErrorCode;

import messaging.ServiceHolder;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class StructuredContentViewHolder extends AgentBubbleViewHolder  implements ContentCallback {

    private ConstraintLayout contentFrame;
    private StructuredContentView renderer;
    private ConstraintLayout containerLayout;
    private String brandId;
    /**
     * Whether the last bind received an event logger; setAccessibilityDescription uses it to
     * choose where the description goes.
     */
    private boolean hasEventLogger;
    /** The log sink goes to the shared logger, so it is added once for all holders. */
    private static boolean loggerRegistered;
    /**
     * True only while the sink is forwarding a line, so a line arriving back through the logger
     * during that call is dropped.
     */
    private static boolean forwarding;

    public StructuredContentViewHolder(View view, String brandId) {
        super(view);
        containerLayout = view.findViewById(ViewIds.lpui_agent_structured_content_container);
        contentFrame = view.findViewById(ViewIds.lpui_structure_content_frame);
        this.brandId = brandId;
    }

    /**
     * Adds a text view holding the display-failed message and gives the container the same message
     * as its content description; inflating unattached and then adding lets the container's layout
     * params apply.
     */
    private void showFailureMessage() {
        LayoutInflater layoutInflater = LayoutInflater.from(containerLayout.getContext());
        TextView textView = (TextView)layoutInflater.inflate(LayoutIds.lpmessaging_ui_chat_bubble_sc_element_text_view, containerLayout, false);
        textView.setText(AccessibilityStringResources.lp_structured_content_display_failed);
        containerLayout.setContentDescription(textView.getContext().getString(AccessibilityStringResources.lp_structured_content_display_failed));
        containerLayout.addView(textView);
        textView.setBackground(rootView.getResources().getDrawable(DrawableRes.vertical_border_line));
    }

    /**
     * Horizontal space the avatar takes: its width plus left and right margins, so width 40 with
     * margins 8 and 4 gives 52. The avatar must use ConstraintLayout params or the casts throw.
     */
    private int getIndentWidth() {
        return avatarView.getLayoutParams().width + ((ConstraintLayout.LayoutParams)avatarView.getLayoutParams()).rightMargin + ((ConstraintLayout.LayoutParams)avatarView.getLayoutParams()).leftMargin;
    }

    /**
     * Routes renderer log lines to the app logger by level; ERROR adds a fixed error code and any
     * unlisted level is logged as debug.
     */
    private static void logStructuredMessage(LogLevel level, String logMessage) {
        switch(level) {
            case VERBOSE:
                Logger.instance.verbose("AmsAgentStructuredContentViewHolder", logMessage);
                break;
            case INFO:
                Logger.instance.info("AmsAgentStructuredContentViewHolder", logMessage);
                break;
            case WARNING:
                Logger.instance.warn("AmsAgentStructuredContentViewHolder", logMessage);
                break;
            case ERROR:
                Logger.instance.logError("AmsAgentStructuredContentViewHolder", ErrorCode.ERR_0000015C, logMessage);
                break;
            default:
                Logger.instance.debug("AmsAgentStructuredContentViewHolder", logMessage);
                break;
        }
    }

    /**
     * Controls the timestamp view: shown only when visible is true and hasContent() holds,
     * otherwise GONE.
     */
    private void setIconVisible(boolean visible) {
        int iconVisibility = visible && hasContent() ? View.VISIBLE : View.GONE;
        timestampView.setVisibility(iconVisibility);
    }

    /**
     * Only the first call in the process passes the sink to a renderer; later calls from any
     * holder return at once. It must run after renderer is assigned, as bindStructuredContent
     * does.
     */
    private void registerLogger() {
        if (loggerRegistered) return;
        loggerRegistered = true;
        // The app logger hands each line to its sinks again, so a line this sink logs is not taken back.
        renderer.logStructuredContent((level, logMessage) -> {
            if (forwarding) return;
            forwarding = true;
            try {
                logStructuredMessage(level, logMessage);
            } finally {
                forwarding = false;
            }
        });
    }

    @Override
    public void applyBubbleTheme() {
        ViewStyler.applyStroke(messageText, ColorRes.agent_bubble_stroke_color, DimenRes.agent_bubble_stroke_width);
        ViewStyler.applyBackgroundColor(messageText, ColorRes.agent_bubble_background_color);
    }

    @Override
    public void bindMessage(String text, boolean hasLinks) {
        messageText.setLinksClickable(hasLinks);
        if (hasLinks) {
            messageText.setMovementMethod(new HyperlinkMovementMethod(actionHandler));
            bindText(text);
            if (containsLinks(messageText)) {
                messageText.setImportantForAccessibility(1);
            } else {
                messageText.setImportantForAccessibility(2);
            }
        } else {
            bindText(text);
        }

    }


    /**
     * Indents the timestamp past the avatar, then builds a new renderer for this entry.
     * hasEventLogger is set after the JSON parses, so a parse failure keeps the previous value. A
     * true result from validate hides the whole bubble; otherwise content is loaded and the
     * accessibility text built from it. Any exception is logged and the failure text shown.
     */
    public void bindStructuredContent(CacheEntry entry, JsonCallback eventCallback, EventCallback eventLogger) {

        timestampView.setPadding(getIndentWidth(), 0, 0, 0);

        try {
            renderer = new StructuredContentView(rootView.getContext(), eventCallback, eventLogger, this);
            registerLogger();
            JSONObject json = new JSONObject(entry.getMessage().getText());
            hasEventLogger = eventLogger != null;

            if (renderer.validate(json)) {
                setContentVisible(false);
            } else {
                renderer.setContainer(containerLayout);
                renderer.load(json);
                setAccessibilityDescription();
            }
        } catch (Exception ex) {
            Logger.instance.error("AmsAgentStructuredContentViewHolder", ErrorCode.ERR_0000015D, "Failed to load Structure Content: ", ex);
            showFailureMessage();
        }

    }

    /**
     * Shows or hides the content frame, timestamp and whole row together; GONE means the hidden
     * row takes no space.
     */
    public void setContentVisible(boolean visible) {
        contentFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        setIconVisible(visible);
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    @Override
    public void loadImage(@NotNull ImageView imageView, @NotNull String imageUrl) {

        PicassoProvider.getPicasso(imageView.getContext()).load(imageUrl).error(DrawableRes.lp_messaging_ui_icon_image_broken).into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception exception) {
                AuthParams authParams = ServiceHolder.getInstance().getService().accountResolver.getAuthParams(brandId);
                if (authParams != null) {
                    Analytics.Images.tracker.onLoadFailed(authParams.getBrandId(), LocaleManager.getInstance().getLanguageTag(), imageUrl, exception != null ? exception.getMessage() : "");
                } else {
                    Logger.instance.debug("AmsAgentStructuredContentViewHolder", "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId);
                }
            }
        });
    }

    @Override
    public void hideContent() {

        timestampView.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void recycle() {
        super.recycle();
        containerLayout.removeAllViews();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setAccessibilityDescription() {

            Context context = rootView.getContext();
            String agentString = context.getString(AccessibilityStringResources.lp_accessibility_agent);
            String agentNameString = TextUtils.isEmpty(this.agentName) ? "" : this.agentName + ",";
            CharSequence contentText = this.containerLayout.getContentDescription();

            StringBuilder contentDescription = new StringBuilder(contentText != null ? contentText : "");
            if (this.hasEventLogger) {
                View structuredContentView = this.containerLayout.getChildAt(0);
                if (structuredContentView != null) {
                    structuredContentView.setContentDescription(contentDescription.toString());
                    ViewCompat.setImportantForAccessibility(this.rootView, 2);
                    ViewCompat.setImportantForAccessibility(this.containerLayout, 2);
                }
            } else {
                contentDescription.insert(0, agentNameString + " ");
                contentDescription.insert(0, agentString + " ");
                this.setAccessibilityText(contentDescription.append(", ").append(this.getAccessibilitySender()).append(" ").append(this.timestamp).toString());
            }
    }

    @Override
    public void onPageScrolled(int firstVisibleItem, float offset, int lastVisibleItem) {
    }
}
