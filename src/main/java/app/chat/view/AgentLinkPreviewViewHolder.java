/*
 * Extends the agent bubble with a link preview card showing title, description, site name and
 * image below the message. bindMessage first tries to read the message as JSON containing a
 * "message_with_url" object. If that fails, it shows the raw text and, when previews are enabled,
 * uses a SourceContent cached by LinkPreviewParser under the extracted URL. With no cached entry,
 * it starts a ParseRequest whose LinkPreviewParseCallback fills the card or falls back to a plain
 * bubble. Images load through Picasso, and LinkPreviewImageCallback toggles the image visibility.
 * recycle cancels the latest callback and clears the card, so a reused holder shows neither old
 * content nor late results.
 */
package app.chat.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import actions.MessageActionHandler;
import app.content.LinkPreviewParseListener;
import app.content.LinkPreviewParser;
import app.content.ParseRequest;
import app.content.PicassoProvider;
import app.content.SourceContent;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.BoolResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import config.Config;
import errors.codes.ErrorCode;
import logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import styling.ViewStyler;
import util2.MessageUtils;

public class AgentLinkPreviewViewHolder extends AgentBubbleViewHolder {

    private String urlToParse;
    private String originalMessage;
    /**
     * Replaced on every requestParse, so recycle cancels only the most recent request.
     */
    private LinkPreviewParseListener parseCallback = new LinkPreviewParseCallback();

    private ProgressBar progressBar;
    private TextView title;
    private TextView description;
    private TextView siteName;
    private String imageUrl;
    private LinearLayout container;

    /**
     * Read from Config at the end of the constructor. When false, the card is hidden and only part
     * of the preview is bound.
     */
    private boolean linkPreviewEnabled = true;
    /**
     * Left package-private so LinkPreviewImageCallback can change its visibility.
     */
    ImageView image;

    public AgentLinkPreviewViewHolder(View rootView, MessageActionHandler handler) {
        super(rootView);

        image = (ImageView) rootView.findViewById(LpIds.lpui_message_image);
        progressBar = (ProgressBar) rootView.findViewById(LpIds.lpui_message_progress_bar_general);
        description = rootView.findViewById(LpIds.lpui_message_description);
        title = rootView.findViewById(LpIds.lpui_title_message);
        container = rootView.findViewById(LpIds.lpui_image_message_view);
        siteName = rootView.findViewById(LpIds.lpui_message_site_name);

        // The spinner stays visible until a preview is bound or the plain-message fallback hides
        // it.
        progressBar.setVisibility(View.VISIBLE);

        // The handler is assigned here because the superclass constructor does not take one.
        // openLink needs it to be non-null.
        this.actionHandler = handler;

        container.setOnClickListener(v -> onPreviewClick(v));

        container.setOnLongClickListener(v -> onPreviewLongClick(v));

        // Replaces the bubble click listener that the superclass constructor installed. The new
        // one also ends in performAction.
        setBubbleClickListener(v -> onHeaderClick(v));

        linkPreviewEnabled = Config.getBoolean(BoolResources.link_preview_enable_feature);

    }

    private void hideImage() {
        image.setVisibility(View.GONE);
        image.setImageDrawable(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onPreviewClick(View view) {
        openLink();
    }

    private boolean onPreviewLongClick(View view) {
        return handleLongPress();
    }

    private void onHeaderClick(View view) {
        performAction();
    }

    private void loadImage() {
        // resolveImageUrl combines the page URL with the image URL. An empty result loads nothing
        // and leaves the visibility of the image view as it was.
        imageUrl = MessageUtils.resolveImageUrl(urlToParse, imageUrl);
        if (imageUrl.isEmpty())
            return;
        // The image is resized to 250 by 250 pixels and center-cropped. The callback shows the
        // view on success and hides it on error.
        PicassoProvider.getPicasso(image.getContext())
                .load(imageUrl)
                .resize(250, 250)
                .centerCrop()
                .into(image, new LinkPreviewImageCallback(this));
    }

    private void openLink() {
        // A clickable handler receives the same click action as the bubble. Otherwise urlToParse
        // is opened directly, and nothing happens while it is still null.
        if (actionHandler.isClickable()) {
            handleAction(actionHandler.createClickAction(getMetadata(), this, null));
        } else {
            if (urlToParse != null) {
                actionHandler
                        .getLinkOpener()
                        .openUrl(urlToParse, false, getMetadata());
            }
        }
    }

    private void resetBubble() {
        if (!linkPreviewEnabled) {
            progressBar.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            messageView.setBackground(ResourcesCompat.getDrawable(container.getResources(), DrawableRes.lpinfra_ui_chat_bubble_start, null));
        }
    }

    /**
     * The fallback binds the text with links enabled, hides both the spinner and the card, and
     * swaps the URL-top background that recycle set for the standard start bubble.
     */
    private void showPlainMessage(String message) {
        super.bindMessage(message, true);
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        messageView.setBackground(ResourcesCompat.getDrawable(container.getResources(), DrawableRes.lpinfra_ui_chat_bubble_start, null));
    }


    private void bindLinkPreview(SourceContent linkPreviewContent) {
        // The title is set even when previews are disabled. The other fields, the card and the
        // image are bound only when previews are enabled.
        title.setText(Html.fromHtml(linkPreviewContent.getTitle()));
        title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);

        if (linkPreviewEnabled) {
            description.setText(Html.fromHtml(linkPreviewContent.getDescription()));
            description.setVisibility(description.getText().length() > 0 ? View.VISIBLE : View.GONE);

            siteName.setText(Html.fromHtml(linkPreviewContent.getSiteName()));
            siteName.setVisibility(siteName.getText().length() > 0 ? View.VISIBLE : View.GONE);
            container.setVisibility(View.VISIBLE);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Card clicks open this URL from now on.
            urlToParse = linkPreviewContent.getUrl();
            imageUrl = linkPreviewContent.getImages();
            if (!imageUrl.isEmpty()) {
                loadPreviewImage();
            } else {
                hideImage();
            }
        }
    }

    private void requestParse(String message) {
        ParseRequest parseRequest = new ParseRequest();
        // A fresh callback per request. The earlier one is not cancelled here and may still
        // deliver its result.
        parseCallback = new LinkPreviewParseCallback();
        ((LinkPreviewParseCallback) parseCallback).setOriginalText(message);
        parseRequest.execute(parseCallback, message);
    }

    private class LinkPreviewParseCallback implements LinkPreviewParseListener {


        boolean cancelled = false;
        private String originalText;

        void setCancelled(boolean value) {
            cancelled = value;
        }

        @Override
        public void onParsed(SourceContent content, boolean parsedFromHistory) {
            // Set by recycle, so a result that arrives after the holder was reused is dropped.
            if (cancelled) return;
            // A result taken from history, or one with an empty final URL, counts as a failure: it
            // is logged and the text is shown as a plain message.
            if ((parsedFromHistory || content.getFinalUrl().equals(""))) {
                Logger.instance.error("AmsAgentURLViewHolder",
                        ErrorCode.ERR_0000010E,
                        "Could not parse malformed JSON nor from history");
                showPlainMessage(originalText);
            } else {
                if (isPreviewComplete(content)) {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    imageUrl = content.getImages();

                    title.setText(Html.fromHtml(content.getTitle()));
                    title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);

                    description.setText(Html.fromHtml(content.getDescription()));
                    description.setVisibility(description.getText().length() > 0 ? View.VISIBLE : View.GONE);

                    siteName.setText(Html.fromHtml(content.getSiteName()));
                    siteName.setVisibility(siteName.getText().length() > 0 ? View.VISIBLE : View.GONE);

                    // Both fields take the page URL, so showOriginalMessage would from now on bind
                    // the URL instead of the typed text.
                    originalMessage = content.getUrl();
                    urlToParse = content.getUrl();
                    if (imageUrl.isEmpty()) {
                        hideImage();
                    } else {
                        loadPreviewImage();
                    }
                    // Complete results are cached, so later binds of the same URL take the cached
                    // path in bindMessage.
                    LinkPreviewParser.getInstance().put(content);
                } else {
                    Logger.instance.error("AmsAgentURLViewHolder", ErrorCode.ERR_0000010F, "not null but insufficient to parse");
                    // Incomplete results are cached as failed, so later binds of that URL go
                    // straight to showPlainMessage without parsing again.
                    content.setSuccess(false);
                    LinkPreviewParser.getInstance().put(content);
                    showPlainMessage(originalText);
                }
            }

        }

        @Override
        public void onStart() {

        }

        public void setOriginalText(String originalText) {
            this.originalText = originalText;
        }
    }

    // Each present field counts up, each missing one counts down
    private boolean isPreviewComplete(SourceContent content) {
        int level = 0;
        level = !content.getSiteName().isEmpty() ? ++level : --level;
        level = !content.getDescription().isEmpty() ? ++level : --level;
        level = !content.getTitle().isEmpty() ? ++level : --level;
        level = !content.getImages().isEmpty() ? ++level : --level;
        // The level equals twice the present count minus 4, so at least two of the four fields
        // must be present. For example, 2 present gives 0 and passes, while 1 present gives -2 and
        // fails.
        return level > -1;
    }

    private void loadPreviewImage() {
        if (imageUrl.isEmpty()) {
            // Queued with post on the image view's message queue instead of run at once.
            image.post(() -> hideImage());
        } else {
            image.post(() ->  loadImage());
        }
    }

    private void bindJsonPreview(String message) throws JSONException {
        // Text that is not JSON, or a missing key, throws JSONException, which sends bindMessage
        // down the cache and parse path.
        JSONObject json = new JSONObject(message);
        JSONObject messageBody = json.getJSONObject("message_with_url");
        String titleText = messageBody.getString("title");
        String bodyText = messageBody.getString("description");
        imageUrl = messageBody.getString("image_url");
        urlToParse = messageBody.getString("original_url_to_parse");
        originalMessage = messageBody.getString("original_message");
        String siteNameText = messageBody.getString("site_name_url_to_parse");

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (!imageUrl.isEmpty()) {
            loadPreviewImage();
        } else {
            hideImage();
        }

        description.setText(Html.fromHtml(bodyText));
        description.setVisibility(description.getText().length() > 0 ? View.VISIBLE : View.GONE);

        title.setText(Html.fromHtml(titleText));
        title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);

        siteName.setText(Html.fromHtml(siteNameText));
        siteName.setVisibility(siteName.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // The bubble shows original_message from the JSON, not the JSON text itself.
        showOriginalMessage();
    }

    private void showOriginalMessage() {
        super.bindMessage(originalMessage, true);
    }

    @Override
    public void applyBubbleTheme() {
        ViewStyler.applyTextColor(description, ColorRes.agent_bubble_link_preview_description_text_color);
        ViewStyler.applyTextColor(title, ColorRes.agent_bubble_link_preview_title_text_color);
        ViewStyler.applyStroke(container, ColorRes.agent_bubble_link_preview_background_stroke_color,
                DimenRes.agent_bubble_link_preview_background_stroke_width);
        ViewStyler.applyBackgroundColor(container, ColorRes.agent_bubble_link_preview_background_color);
    }

    @Override
    public void bindMessage(String message, boolean linkable) {

        // Disabled previews hide the card first, but JSON messages are still read and bound.
        if (!linkPreviewEnabled) {
            resetBubble();
        }

        if (!TextUtils.isEmpty(message)) {
            try {
                bindJsonPreview(message);
            } catch (JSONException error) {
                // The raw text is shown at once. The cache lookup is keyed by the URL that
                // ParseRequest.extractUrl takes from the message.
                super.bindMessage(message, true);
                if (linkPreviewEnabled) {
                    LinkPreviewParser linkPreviewParser = LinkPreviewParser.getInstance();
                    SourceContent cachedContent = linkPreviewParser.get(ParseRequest.extractUrl(message));
                    if (cachedContent != null) {
                        // A cached failure goes straight to the plain bubble without parsing
                        // again.
                        if (cachedContent.isSuccess()) {
                            bindLinkPreview(cachedContent);
                        } else {
                            showPlainMessage(message);
                        }
                    } else {
                        requestParse(message);
                    }
                }
            } catch (Throwable t) {
                super.bindMessage(message, true);
                requestParse(message);
            }

            messageView.setVisibility(View.VISIBLE);
        } else {
            // A null or empty message hides the text view and leaves the card as it is.
            messageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void recycle() {
        super.recycle();
        // Stops any parse still running from delivering its result into this reused holder.
        if (parseCallback != null)
            ((LinkPreviewParseCallback) parseCallback).setCancelled(true);
        urlToParse = null;
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Restores the layout params and the URL-top background that showPlainMessage and
        // resetBubble may have replaced.
        messageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        messageView.setBackground(ResourcesCompat.getDrawable(container.getResources(), DrawableRes.lpinfra_ui_chat_url_bubble_top_start, null));
        container.setVisibility(View.VISIBLE);
        title.setText("");
        // With empty text, each of the three fields resolves to GONE.
        title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);
        description.setText("");
        description.setVisibility(description.getText().length() > 0 ? View.VISIBLE : View.GONE);
        siteName.setText("");
        siteName.setVisibility(siteName.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAccessibilityDescription() {
        Context context = getContext();
        if (context != null) {
            String agentTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_agent);
            String receivedTag = getAccessibilitySender();
            // The link label is always included, because the holder shows a link. The content
            // description of the message view repeats everything except the agent prefix.
            String linkTag = context.getResources().getString(AccessibilityStringResources.lp_accessibility_link);
            setAccessibilityText(agentTag +
                    " " +
                    (!TextUtils.isEmpty(agentName) ? agentName : "") +
                    ": " +
                    getMessageText() +
                    ", " +
                    linkTag +
                    ", " +
                    receivedTag +
                    " " +
                    timestamp);

            messageView.setContentDescription(getMessageText() + ", " + linkTag + ", " + receivedTag + " " + timestamp);
        }
    }
}
