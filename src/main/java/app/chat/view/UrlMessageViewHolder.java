/*
 * Renders a consumer message containing a link, adding a preview card with title, description,
 * site name and image. setMessageText picks the source: input that parses as JSON with a
 * message_with_url object fills the card directly. Plain text is shown as is and, when previews
 * are enabled, a cached SourceContent from LinkPreviewParser is rendered or a ParseRequest is
 * sent. That request's PreviewCallback fills the card and stores the result in the cache. The
 * fields imageUrl, urlToParse and originalMessage are shared by these paths and later read by
 * image loading and openLink. recycle cancels the pending callback and resets the card to its
 * loading look.
 */
package app.chat.view;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.content.LinkPreviewParseListener;
import app.content.LinkPreviewParser;
import app.content.ParseRequest;
import app.content.PicassoProvider;
import app.content.SourceContent;
import app.conversation.ChatMessage;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.BoolResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import errors.codes.ErrorCode;
import config.Config;
import actions.MessageActionHandler;
import styling.ViewStyler;
import logging.Logger;
import util2.MessageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlMessageViewHolder extends ConsumerMessageViewHolder {
    /**
     * Package-visible so ImagePreviewCallback can toggle its visibility.
     */
    ImageView previewImage;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private TextView titleView;
    private TextView siteNameView;
    private LinearLayout previewContainer;
    /**
     * Replaced on every server request; recycle cancels only the latest one.
     */
    private LinkPreviewParseListener previewCallback;

    private String originalMessage;
    private String imageUrl;
    /**
     * Link that openLink opens and image URLs are resolved against; null after recycle until a
     * preview supplies it.
     */
    private String urlToParse;
    /**
     * Read from configuration once in the constructor and never changed afterwards.
     */
    private boolean previewEnabled = true;


    public UrlMessageViewHolder(View view, ChatMessage.MessageType messageType, MessageActionHandler actionHandler) {
        super(view, messageType);
        this.previewCallback = new PreviewCallback();

        this.previewImage = (ImageView) view.findViewById(LpIds.lpui_message_image);
        this.progressBar = (ProgressBar) view.findViewById(LpIds.lpui_message_progress_bar_general);
        this.descriptionView = (TextView) view.findViewById(LpIds.lpui_message_description);
        this.titleView = (TextView) view.findViewById(LpIds.lpui_title_message);
        this.siteNameView = (TextView) view.findViewById(LpIds.lpui_message_site_name);
        this.previewContainer = (LinearLayout) view.findViewById(LpIds.lpui_image_message_view);

        // The spinner shows until preview data arrives or a fallback hides it.
        progressBar.setVisibility(View.VISIBLE);

        this.actionHandler = actionHandler;

        // Card click opens the link, card long-press runs the long-press action, and a bubble
        // click runs the click action.
        previewContainer.setOnClickListener(this::onPreviewClick);
        previewContainer.setOnLongClickListener(this::onPreviewLongClick);
        setBubbleClickListener(this::onPreviewButtonClick);

        previewEnabled = Config.getBoolean(BoolResources.link_preview_enable_feature);
    }

    private void loadPreviewImage() {
        // imageUrl is replaced by whatever MessageUtils.resolveImageUrl returns for urlToParse and
        // the current value; nothing loads if the result is empty.
        imageUrl = MessageUtils.resolveImageUrl(urlToParse, imageUrl);
        if (!imageUrl.isEmpty()) {
            PicassoProvider.getPicasso(previewImage.getContext())
                    .load(imageUrl)
                    .error(DrawableRes.lp_messaging_ui_icon_image_broken)
                    .resize(250, 250)
                    .centerCrop()
                    .into(previewImage, new ImagePreviewCallback(this));
        }
    }

    /**
     * Only acts when previews are off: hides the card and gives the text a plain consumer bubble
     * background.
     */
    private void hideBubbleIfPreviewDisabled() {
        if (!previewEnabled) {
            previewContainer.setVisibility(View.GONE);
            messageTextView.setBackgroundResource(DrawableRes.lpmessaging_ui_consumer_bubble_background);
            messageTextView.invalidate();
        }
    }

    /**
     * Shows the text through the parent with the cached flag set, hides the spinner and card, and
     * restores the plain bubble so the message reads as ordinary text.
     */
    private void showFallbackMessage(final String errorMessage) {
        super.setMessageText(errorMessage, true);
        progressBar.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        messageTextView.setBackgroundResource(DrawableRes.lpmessaging_ui_consumer_bubble_background);
        messageTextView.invalidate();
    }

    /**
     * Used for cached successful content; if validation fails it returns without touching any
     * view. The title is filled even with previews off, while the rest of the card is filled only
     * when they are on.
     */
    private void renderPreview(final SourceContent sourceContent) {
        if (!validatePreviewData(sourceContent)) {
            return;
        }

        titleView.setText(Html.fromHtml(sourceContent.getTitle()));
        titleView.setVisibility(titleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        if (previewEnabled) {
            descriptionView.setText(Html.fromHtml(sourceContent.getDescription()));
            descriptionView.setVisibility(descriptionView.getText().length() > 0 ? View.VISIBLE : View.GONE);
            siteNameView.setText(Html.fromHtml(sourceContent.getSiteName()));
            siteNameView.setVisibility(siteNameView.getText().length() > 0 ? View.VISIBLE : View.GONE);

            previewContainer.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Taken from the content so openLink and image resolution use the cached link.
            urlToParse = sourceContent.getUrl();

            imageUrl = sourceContent.getImages();

            if (!imageUrl.isEmpty()) {
                loadPreviewImageAsync();
            } else {
                hidePreviewImage();
            }

            updateBubbleLayout();
            previewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cancelled flag is set by recycle so a late result does not write into a row already
     * rebound to another message.
     */
    private class PreviewCallback implements LinkPreviewParseListener {
        boolean cancelled = false;
        private String originalText;

        @Override
        public void onParsed(final SourceContent sourceContent, boolean isAPICall) {
            if (cancelled) {
                return;
            }
            // An API-call result or an empty final URL counts as failure and falls back to the
            // original text.
            if (isAPICall || sourceContent.getFinalUrl().equals("")) {
                Logger.instance.error("AmsConsumerURLViewHolder", ErrorCode.ERR_00000110, "Could not parse malformed JSON nor from history");
                showFallbackMessage(originalText);
            } else {
                // Thin content is cached with success false, so the next bind of the same link in
                // setMessageText goes straight to the fallback without a new request.
                if (!validatePreviewData(sourceContent)) {
                    Logger.instance.error("AmsConsumerURLViewHolder", ErrorCode.ERR_00000111, "not null but insufficient to parse");
                    sourceContent.setSuccess(false);
                    LinkPreviewParser.getInstance().put(sourceContent);
                    showFallbackMessage(originalText);
                    return;
                }

                if (progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }

                imageUrl = sourceContent.getImages();
                titleView.setText(Html.fromHtml(sourceContent.getTitle()));
                titleView.setVisibility(titleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                descriptionView.setText(Html.fromHtml(sourceContent.getDescription()));
                descriptionView.setVisibility(descriptionView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                siteNameView.setText(Html.fromHtml(sourceContent.getSiteName()));
                siteNameView.setVisibility(siteNameView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                // Both become the parsed URL, replacing the raw message text.
                originalMessage = sourceContent.getUrl();
                urlToParse = sourceContent.getUrl();
                if (imageUrl.isEmpty()) {
                    hidePreviewImage();
                } else {
                    loadPreviewImageAsync();
                }

                // Successful content is cached so later binds of this link render without a
                // request.
                LinkPreviewParser.getInstance().put(sourceContent);
                updateBubbleLayout();
                // Hides the card again when previews are disabled.
                updateContainerVisibility();
            }
        }

        @Override
        public void onStart() {
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setOriginalText(String originalText) {
            this.originalText = originalText;
        }
    }

    private void requestPreviewFromServer(final String input) {
        ParseRequest previewRequest = new ParseRequest();
        // A fresh callback per request; the original text is kept so a failure can show the input
        // as plain text.
        previewCallback = new PreviewCallback();
        ((PreviewCallback) previewCallback).setOriginalText(input);
        previewRequest.execute(previewCallback, input);
    }

    /**
     * Expects an object "message_with_url" holding title, description, image_url,
     * original_message, original_url_to_parse and site_name_url_to_parse. Any missing key throws
     * JSONException, and fields read before that key stay overwritten.
     */
    private void parseMessageWithUrl(final String messageWithUrl) throws JSONException {
        final JSONObject link = (new JSONObject(messageWithUrl)).getJSONObject("message_with_url");
        final String title = link.getString("title");
        final String description = link.getString("description");
        imageUrl = link.getString("image_url");
        originalMessage = link.getString("original_message");
        urlToParse = link.getString("original_url_to_parse");
        final String siteName = link.getString("site_name_url_to_parse");

        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }

        if (!imageUrl.isEmpty()) {
            loadPreviewImageAsync();
        } else {
            hidePreviewImage();
        }

        descriptionView.setText(Html.fromHtml(description));
        descriptionView.setVisibility(descriptionView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        titleView.setText(Html.fromHtml(title));
        titleView.setVisibility(titleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        siteNameView.setText(Html.fromHtml(siteName));
        siteNameView.setVisibility(siteNameView.getText().length() > 0 ? View.VISIBLE : View.GONE);

        if (previewEnabled)
            previewContainer.setVisibility(View.VISIBLE);

        updateBubbleLayout();
        updateContainerVisibility();
        // The bubble shows original_message, not the raw JSON input.
        super.setMessageText(originalMessage, true);
    }

    private void loadPreviewImageAsync() {

        // new Handler() binds to the calling thread's looper, so hiding runs on a later pass of
        // that loop.
        final Handler resourceRequestHandler = new Handler();

        if (imageUrl.isEmpty()) {
            resourceRequestHandler.post(this::hidePreviewImage);
        } else {
            // View.post defers loading until the view is attached, so Picasso sees a live context.
            previewImage.post(this::loadPreviewImage);
        }
    }

    /**
     * Scores the four fields: each non-empty one adds one and each empty one subtracts one,
     * passing at zero or above. For example, title plus image with no site name or description
     * gives 1+1-1-1=0 and passes; title alone gives -2 and fails.
     */
    private boolean validatePreviewData(SourceContent sourceContent) {
        Logger.instance.debug("AmsConsumerURLViewHolder", "validateSufficientConditionsToDisplayPreview");
        int currentRate = 0;

        if (sourceContent.getSiteName().isEmpty()) {
            currentRate--;
        } else {
            currentRate++;
        }

        if (sourceContent.getDescription().isEmpty()) {
            currentRate--;
        } else {
            currentRate++;
        }

        if (sourceContent.getTitle().isEmpty()) {
            currentRate--;
        } else {
            currentRate++;
        }

        if (sourceContent.getImages().isEmpty()) {
            currentRate--;
        } else {
            currentRate++;
        }
        return currentRate >= 0;
    }

    /**
     * Same width fields as updateBubbleLayout, with the width fixed to WRAP_CONTENT for reuse.
     */
    private void setBubbleWrapContent() {
        // Called from recycle so the next bind starts from a content-sized bubble.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) messageTextView.getLayoutParams();
        params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        params.matchConstraintPercentWidth = 0.75F;
        messageTextView.setLayoutParams(params);
        messageTextView.requestLayout();
    }

    private void updateBubbleLayout() {
        // The width gets MATCH_CONSTRAINT with previews on and WRAP_CONTENT with them off; the percent stays 0.75
        // either way.
        final int previewConstraintWrapContent = previewEnabled ? ConstraintLayout.LayoutParams.MATCH_CONSTRAINT : ConstraintLayout.LayoutParams.WRAP_CONTENT;
        ConstraintLayout.LayoutParams bubbleParams = (ConstraintLayout.LayoutParams) messageTextView.getLayoutParams();
        bubbleParams.width = previewConstraintWrapContent;
        bubbleParams.matchConstraintPercentWidth = 0.75F;
        messageTextView.setLayoutParams(bubbleParams);
        messageTextView.requestLayout();
    }

    private void updateContainerVisibility() {
        final int viewVisibility = previewEnabled ? View.VISIBLE : View.GONE;
        previewContainer.setVisibility(viewVisibility);
    }

    /**
     * Releases the drawable and also hides the spinner, since no image is left to wait for.
     */
    private void hidePreviewImage() {
        previewImage.setVisibility(View.GONE);
        previewImage.setImageDrawable(null);

        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onPreviewClick(View view) { openLink(); }

    private boolean onPreviewLongClick(View view) { return runLongPressAction(); }

    private void onPreviewButtonClick(final View view) {
        runClickAction();
    }

    public void openLink() {
        // A clickable handler gets a full click action; otherwise the link opens directly, and
        // nothing happens while urlToParse is null, as after recycle.
        if (actionHandler.isClickable()) {
            handleAction(actionHandler.createClickAction(getMetadata(), this, null));
        } else {
            if(urlToParse != null) {
                actionHandler.getLinkOpener().openUrl(urlToParse, false, getMetadata());
            }
        }
    }

    @Override
    public void applyBubbleColors() {
        ViewStyler.applyTextColor(descriptionView, ColorRes.consumer_bubble_link_preview_description_text_color);
        ViewStyler.applyLinkTextColor(messageTextView, ColorRes.consumer_bubble_message_link_text_color);
        ViewStyler.applyTextColor(titleView, ColorRes.consumer_bubble_link_preview_title_text_color);
        ViewStyler.applyStroke(
                previewContainer,
                ColorRes.consumer_bubble_link_preview_background_stroke_color,
                DimenRes.consumer_bubble_link_preview_background_stroke_width
        );
        ViewStyler.applyBackgroundColor(previewContainer, ColorRes.consumer_bubble_link_preview_background_color);
    }

    @Override
    public void setMessageText(String messageText, boolean messageCached) {
        // With previews off the card is hidden before any parsing, whatever the input.
        if(!previewEnabled){
            hideBubbleIfPreviewDisabled();
        }
        final String input = messageText;
        if (!TextUtils.isEmpty(input)) {
            try {
                //parse preview input
                parseMessageWithUrl(input);
            } catch (final JSONException e) {
                //display text message
                super.setMessageText(input, messageCached);

                if(previewEnabled) {
                    //look up the link in the preview cache
                    final SourceContent sourceContent = LinkPreviewParser.getInstance().get(ParseRequest.extractUrl(input));

                    if (sourceContent != null) {
                        if (sourceContent.isSuccess()) {
                            //display the cached preview
                            renderPreview(sourceContent);
                        } else {
                            // A cached failure shows the fallback without contacting the server
                            // again.
                            showFallbackMessage(input);
                        }
                    } else {
                        //request a new preview
                        requestPreviewFromServer(input);
                    }
                }
            } catch (final Throwable e) {
                // Any other error shows the text and requests a preview; this path does not check
                // previewEnabled.
                super.setMessageText(input, messageCached);
                requestPreviewFromServer(input);
            }
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            // Empty input removes the text view.
            messageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        if (previewCallback != null) {
            ((PreviewCallback)previewCallback).setCancelled(true);
        }
        urlToParse = null;

        // Restores the loading look: content-sized URL bubble, no image, visible spinner and card.
        setBubbleWrapContent();
        messageTextView.setBackgroundResource(DrawableRes.lpmessaging_ui_consumer_url_bubble_button_background);
        previewImage.setImageDrawable(null);
        previewImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        previewContainer.setVisibility(View.VISIBLE);
        titleView.setText("");
        // Each text is emptied, so the length check hides every field.
        titleView.setVisibility(titleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        descriptionView.setText("");
        descriptionView.setVisibility(descriptionView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        siteNameView.setText("");
        siteNameView.setVisibility(siteNameView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAccessibilityDescription() {
        final Context context = getContext();
        if (context != null) {
            final String youText = context.getResources().getString(AccessibilityStringResources.lp_accessibility_you);
            final String messageType = context.getResources().getString(AccessibilityStringResources.lp_accessibility_link);
            final String mainText = getAccessibilityLabel();
            final String resendMessage = context.getResources().getString(AccessibilityStringResources.lp_accessibility_resend) + " " + messageType;

            final String accessibilityLabel;

            // Read as "You: text, link, timestamp, label"; the bubble gets a shorter version
            // without the "You" prefix, and the error icon is announced as resend link.
            accessibilityLabel = youText + ": "
                    + getMessageText() + ", "
                    + messageType + ", "
                    + timestampText + ", "
                    + mainText;

            setAccessibilityText(accessibilityLabel);

            final String bubbleLabel;
            bubbleLabel = getMessageText() + ", "
                    + messageType + ", "
                    + timestampText;

            messageTextView.setContentDescription(bubbleLabel);
            errorIcon.setContentDescription(resendMessage);
        }
    }
}
