/*
 * Binds an agent-sent file or image message to a chat row. It picks a document thumbnail from the
 * file extension, then loads either that thumbnail or the local file through Picasso into the
 * image view. A status icon is driven through an anonymous DownloadableFileProcessor whose three
 * state callbacks show, hide or animate it. The shared fields hasThumbnail and thumbnailResId are
 * set by bindFileMessage before it chooses a loading path, and bindState later reuses them with
 * URLs restored from a Bundle. recycle clears the image and its listeners so a reused row shows
 * nothing stale.
 */
package app.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.content.PicassoProvider;
import app.conversation.ChatMessage;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;

import data.ext.FileTypeUtils;

import files.FileLoadState;
import metadata.MessageMetadata;
import logging.Logger;
import upload.FileType;

import java.io.File;

public class FileMessageViewHolder extends AgentBubbleViewHolder {

    protected ChatMessage.MessageType messageType;
    public ImageView imageView;
    protected ImageView statusImageView;
    /**
     * Set by applyFileTypeThumbnail and read by loadLocalImage and bindState; both keep their
     * values between binds, so bindState sees whatever the last bindFileMessage left.
     */
    private boolean hasThumbnail;
    private int thumbnailResId;

    protected DownloadableFileProcessor bodyHolder;

    public FileMessageViewHolder(View view, ChatMessage.MessageType messageType) {
        super(view);
        this.messageType = messageType;
        this.imageView = (ImageView) view.findViewById(LpIds.lpui_message_image);
        this.statusImageView = (ImageView) view.findViewById(LpIds.lpui_message_status_image);
        // The overrides reach the processor through the outer bodyHolder field, which is assigned
        // only after this constructor call returns, so the callbacks work only when invoked later.
        this.bodyHolder = new DownloadableFileProcessor(view, messageType) {
            @Override
            protected void showCompleted() {
                bodyHolder.stopAnimation();
                // INVISIBLE rather than GONE keeps the icon's space, so the bubble does not shift
                // when a load completes.
                bodyHolder.statusImage.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void showNotStarted() {
                bodyHolder.stopAnimation();
                bodyHolder.statusImage.setVisibility(View.VISIBLE);
                bodyHolder.statusImage.setImageResource(DrawableRes.lpmessaging_ui_image_download);
            }

            @Override
            protected void showInProgress() {
                bodyHolder.statusImage.setVisibility(View.VISIBLE);
                bodyHolder.startProgressAnimation();
            }
        };
    }

    /**
     * This function validates that the file is supported for thumbnail display
     * sets class attributes for further use:
     * boolean hasThumbnail
     * int      thumbnail resource id
     */
    private void applyFileTypeThumbnail(String fileExtension) {
        // Lower-casing makes "PDF" and "pdf" map to the same type; a null extension throws
        // NullPointerException here.
        FileType fileType = FileType.fromExtension(fileExtension.toLowerCase());
        if (FileTypeUtils.isDocument(fileType)) {
            hasThumbnail = true;
            switch (fileType) {
                case PDF: {
                    thumbnailResId = DrawableRes.lp_pdf_thumbnail;
                    break;
                }
                case DOCX: {
                    thumbnailResId = DrawableRes.lp_docx_thumbnail;
                    break;
                }
                case XLSX: {
                    thumbnailResId = DrawableRes.lp_xlsx_thumbnail;
                    break;
                }
                case PPTX: {
                    thumbnailResId = DrawableRes.lp_pptx_thumbnail;
                    break;
                }
                // A document type other than the four listed still counts as having a thumbnail,
                // but shows the broken-image icon.
                default:
                    thumbnailResId = DrawableRes.lp_messaging_ui_icon_image_broken;
            }
        } else {
            // thumbnailResId keeps its earlier value here; it is read only while hasThumbnail is
            // true.
            hasThumbnail = false;
        }
    }

    private void loadLocalImage(Uri imageUri) {
        final Resources resources = statusImageView.getContext().getResources();
        final Resources.Theme theme = statusImageView.getContext().getTheme();
        // Vector placeholder inflated with the status view's theme, shown while Picasso loads the
        // preview.
        final VectorDrawableCompat placeholder = VectorDrawableCompat.create(resources, DrawableRes.lpmessaging_ui_image_light_large, theme);

        // A document thumbnail wins over the preview file; for example, a "docx" file with a
        // preview URL shows the docx icon and never loads the preview. A zero id means no
        // thumbnail was ever chosen.
        if (hasThumbnail && thumbnailResId != 0) {
            imageView.setImageResource(thumbnailResId);
        } else {
            // The URI's path is opened as a local File; fit plus centerInside scales the image
            // down to the view bounds keeping its aspect ratio.
            PicassoProvider.getPicasso(itemView.getContext())
                    .load(new File(imageUri.getPath()))
                    .error(DrawableRes.lp_messaging_ui_icon_image_broken)
                    .placeholder(placeholder)
                    .fit()
                    .centerInside()
                    .into(imageView);
        }
    }

    /**
     * Used when only the file URL is known; with no placeholder the view keeps its current
     * drawable until the load ends or fails.
     */
    private void loadImageWithoutPlaceholder(Uri imageUri) {
        Logger.instance.debug("AmsAgentFileViewHolder", statusImageView.hashCode() + " setMessageImageNoPlaceholder: displaying imageUri: " + imageUri.getPath());
        PicassoProvider.getPicasso(itemView.getContext())
                .load(new File(imageUri.getPath()))
                .error(DrawableRes.lp_messaging_ui_icon_image_broken)
                .noPlaceholder()
                .fit()
                .centerInside()
                .into(imageView);
    }

    @Override
    public void bindMessage(String text, boolean hasRetry) {
        super.bindMessage(text, hasRetry);
        // An empty caption removes the text view so no empty bubble is drawn under the image.
        if (TextUtils.isEmpty(text)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    public DownloadableFileProcessor getBodyHolder() {
        return bodyHolder;
    }

    public void setImageClickListener(View.OnClickListener listener) {
        if (imageView != null) {
            imageView.setOnClickListener(listener);
        }
    }

    public void setImageLongClickListener(View.OnLongClickListener listener) {
        if (imageView != null) {
            imageView.setOnLongClickListener(listener);
        }
    }

    @Override
    public void bindState(Bundle savedInstanceState, MessageMetadata messageMetadata) {
        super.bindState(savedInstanceState, messageMetadata);
        // Restoring first is required because previewUrl and localUrl read below come from the
        // saved state.
        bodyHolder.restoreState(savedInstanceState);
        if (!TextUtils.isEmpty(bodyHolder.previewUrl)) {
            loadLocalImage(Uri.parse(bodyHolder.previewUrl));
        } else if (!TextUtils.isEmpty(bodyHolder.localUrl) && !hasThumbnail) {
            loadImageWithoutPlaceholder(Uri.parse(bodyHolder.localUrl));
        }
        setAccessibilityDescription();
    }

    public void bindFileMessage(String fileUrl, String previewUrl, FileLoadState.Status previewState, String fileExtension) {

        // Must run before the branches, which depend on the hasThumbnail value it sets.
        applyFileTypeThumbnail(fileExtension);

        // The preview URL wins and reports upload status; the file URL is used only without a
        // thumbnail and reports download status. Otherwise the row shows a preview error. For
        // example, a pdf with only a file URL has a thumbnail, so it lands in the error branch
        // with the broken icon.
        if (!TextUtils.isEmpty(previewUrl)) {
            loadLocalImage(Uri.parse(previewUrl));
            bodyHolder.applyUploadStatus(previewState);
        } else if ((!TextUtils.isEmpty(fileUrl)) && !hasThumbnail) {
            loadImageWithoutPlaceholder(Uri.parse(fileUrl));
            bodyHolder.applyDownloadStatus(previewState);
        } else {
            bodyHolder.applyUploadStatus(FileLoadState.Status.PREVIEW_ERROR);
            imageView.setImageResource(DrawableRes.lp_messaging_ui_icon_image_broken);
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        // Dropping the drawable and listeners keeps the reused row from showing or acting on the
        // previous message.
        imageView.setImageDrawable(null);
        setImageClickListener(null);
        setImageLongClickListener(null);
    }

    @Override
    public void setAccessibilityDescription() {
        final Context context = getContext();
        // Skipped entirely when the view has no context.
        if (context != null) {
            final String agentType = context.getResources().getString(AccessibilityStringResources.lp_accessibility_agent);
            final String messageType;
            // Only AGENT_IMAGE messages are announced as a photo; every other type is announced as
            // a file.
            if (ChatMessage.MessageType.AGENT_IMAGE == this.messageType) {
                messageType = context.getResources().getString(AccessibilityStringResources.lp_accessibility_photo);
            } else {
                messageType = context.getResources().getString(AccessibilityStringResources.lp_accessibility_file);
            }

            // Read as "agent, name type: caption, timestamp"; a missing agent name leaves an empty
            // slot.
            String description = agentType
                    + ", "
                    + (TextUtils.isEmpty(agentName) ? "" : agentName)
                    + " "
                    + messageType
                    + ": "
                    + messageTextView.getText().toString()
                    + ", "
                    + timestampText;

            setAccessibilityText(description);

            // The image itself is announced only by the photo or file word.
            imageView.setContentDescription(messageType);
        }
    }
}
