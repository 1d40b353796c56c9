/*
 * Displays a consumer's file or image message with a picture area and a download or upload status
 * icon. The MIME type decides whether a fixed document thumbnail is used or the image is loaded
 * from a file path through Picasso. bindState restores the download helper from the saved Bundle
 * and loads from its preview or local URL, while bindFileMessage takes the URLs and status
 * directly. resolveFileType must run before either loader, because it sets the hasThumbnail and
 * thumbnailResId fields they read.
 */
package app.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.content.PicassoProvider;
import app.conversation.ChatMessage;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;

import errors.codes.ErrorCode;

import files.FileLoadState;

import metadata.MessageMetadata;

import java.io.File;

import messaging.ServiceHolder;

import logging.Logger;

import upload.FileType;

import data.ext.FileTypeUtils;

public class FileMessageViewHolder2 extends ConsumerMessageViewHolder {
    protected DownloadableFileProcessor downloadHelper;
    protected ImageView messageStatusImage;
    private ImageView messageImage;
    private RelativeLayout container;
    /**
     * Set by resolveFileType; an empty file type in bindState leaves the values from the previous
     * bind in place.
     */
    private boolean hasThumbnail;
    /**
     * Only meaningful while hasThumbnail is true; when it is false this keeps its old value, but
     * the loaders check hasThumbnail first.
     */
    private int thumbnailResId;
    protected ChatMessage.MessageType messageType2;

    public FileMessageViewHolder2(final View itemView, final ChatMessage.MessageType messageType) {
        super(itemView, messageType);

        messageImage = (ImageView) itemView.findViewById(LpIds.lpui_message_image);
        messageStatusImage = (ImageView) itemView.findViewById(LpIds.lpui_message_status_image);
        container = (RelativeLayout) itemView.findViewById(LpIds.lpui_consumer_view_holder);
        messageType2 = messageType;

        // Status drawing is delegated to the helper; these overrides map each load state to the
        // status icon: completed hides it, not started shows the download icon, in progress shows
        // it and animates.
        downloadHelper = new DownloadableFileProcessor(itemView, messageType) {
            @Override
            protected void showCompleted() {
                downloadHelper.stopAnimation();
                downloadHelper.statusImage.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void showNotStarted() {
                downloadHelper.stopAnimation();
                downloadHelper.statusImage.setVisibility(View.VISIBLE);
                downloadHelper.statusImage.setImageResource(DrawableRes.lpmessaging_ui_image_download);
            }

            @Override
            protected void showInProgress() {
                downloadHelper.statusImage.setVisibility(View.VISIBLE);
                downloadHelper.startProgressAnimation();
            }
        };

    }

    /**
     * mimeType must be non-null and is lower-cased before the lookup, so "PDF" and "pdf" match
     * alike. A document type other than the four listed maps to the broken-image icon.
     */
    private void resolveFileType(String mimeType) {
        final FileType fileType = FileType.fromExtension(mimeType.toLowerCase());
        hasThumbnail = FileTypeUtils.isDocument(fileType);

        if (hasThumbnail) {
            switch (fileType) {
                case PDF:
                    thumbnailResId = DrawableRes.lp_pdf_thumbnail;
                    break;
                case DOCX:
                    thumbnailResId = DrawableRes.lp_docx_thumbnail;
                    break;
                case XLSX:
                    thumbnailResId = DrawableRes.lp_xlsx_thumbnail;
                    break;
                case PPTX:
                    thumbnailResId = DrawableRes.lp_pptx_thumbnail;
                    break;
                default:
                    thumbnailResId = DrawableRes.lp_messaging_ui_icon_image_broken;
                    break;
            }
        }
    }

    /**
     * Any exception, for example from a null uri when no document thumbnail applies, is logged and
     * leaves the current image in place.
     */
    private void loadThumbnail(final Uri uri) {
        try {
            Resources r = messageStatusImage.getContext().getResources();
            Resources.Theme theme2 = messageStatusImage.getContext().getTheme();
            VectorDrawableCompat placeholderDrawable =
                    VectorDrawableCompat.create(r, DrawableRes.lpmessaging_ui_image_light_large, theme2);
            if (hasThumbnail && thumbnailResId != 0) {
                messageImage.setImageResource(thumbnailResId);
            } else {
                // Picasso reads the path part of the URI as a local file; a failed load shows the
                // broken-image icon, and the vector placeholder shows while loading.
                PicassoProvider.getPicasso(rootView.getContext()).load(new File(uri.getPath()))
                        .error(DrawableRes.lp_messaging_ui_icon_image_broken)
                        .placeholder(placeholderDrawable)
                        .fit()
                        .centerInside()
                        .into(messageImage);
            }
        } catch (Exception e) {
            Logger.instance.error("AmsConsumerFileViewHolder", ErrorCode.ERR_00000112, "Failed to set message image: ", e);
        }
    }

    /**
     * Has no exception handler, unlike loadThumbnail, and keeps the previous drawable while
     * loading instead of showing a placeholder.
     */
    private void loadImageNoPlaceholder(final Uri uri) {
        if (hasThumbnail && thumbnailResId != 0) {
            messageImage.setImageResource(thumbnailResId);
        } else {
            Logger.instance.debug("AmsConsumerFileViewHolder", "At setMessageImageNoPlaceholder: " + hasThumbnail + " " + thumbnailResId);
            PicassoProvider.getPicasso(rootView.getContext()).load(new File(uri.getPath()))
                    .error(DrawableRes.lp_messaging_ui_icon_image_broken)
                    .noPlaceholder()
                    .fit()
                    .centerInside()
                    .into(messageImage);
        }
    }


    @Override
    protected int resendMessage(final MessageMetadata messageMetadata, final ChatMessage.MessageType messageType) {
        // The helper's file row id goes with the event and dialog ids so the service can resend
        // the stored file.
        return ServiceHolder.getInstance().getService().resendMessage(
                messageMetadata.getEventId(),
                messageMetadata.getDialogId(),
                downloadHelper.fileRowId,
                messageType,
                false);
    }

    @Override
    public void bindState(Bundle state, MessageMetadata messageMetadata) {
        super.bindState(state, messageMetadata);

        // Must run first: fileType, previewUrl and localUrl below are read from the helper state
        // restored here.
        downloadHelper.restoreState(state);

        Logger.instance.debug("AmsConsumerFileViewHolder", "File type: " + downloadHelper.fileType);

        if (!TextUtils.isEmpty(downloadHelper.fileType)) {
            resolveFileType(downloadHelper.fileType);
        }

        // A preview URL takes precedence over the local URL; with neither, the image stays as it
        // was.
        if (!TextUtils.isEmpty(downloadHelper.previewUrl)) {
            loadThumbnail(Uri.parse(downloadHelper.previewUrl));
        } else if (!TextUtils.isEmpty(downloadHelper.localUrl)) {
            loadImageNoPlaceholder(Uri.parse(downloadHelper.localUrl));
        }
    }

    @Override
    public void setMessageText(String title, boolean isMine) {
        super.setMessageText(title, isMine);
        // An empty caption hides the text view so the bubble shows only the picture.
        if (TextUtils.isEmpty(title)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
        }

    }

    public DownloadableFileProcessor getDownloadHelper() {
        return downloadHelper;
    }

    public void setClickListener(View.OnClickListener listener) {
        // Both targets share one listener; passing null, as recycle does, clears them.
        if (messageImage != null) {
            messageImage.setOnClickListener(listener);
        }
        if (container != null) {
            container.setOnClickListener(listener);
        }
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        if (messageImage != null) {
            messageImage.setOnLongClickListener(listener);
        }
        if (container != null) {
            container.setOnLongClickListener(listener);
        }
    }

    /**
     * Shows the thumbnail or preview of a file message and applies its upload or download status.
     *
     * @param previewUrl url of the preview image
     * @param localUrl   local file path of the file
     */
    public void bindFileMessage(final String previewUrl, final String localUrl, final FileLoadState.Status status, String mimeType) {
        // Cases: no local file and no document thumbnail uses the preview with the download
        // status, or with no preview too shows the broken icon with PREVIEW_ERROR. Otherwise the
        // upload status applies. Example: a PDF without a local file takes the else branch, and
        // loadThumbnail sets the PDF thumbnail without reading its null uri.
        resolveFileType(mimeType);
        if (TextUtils.isEmpty(localUrl) && !hasThumbnail) {
            if (!TextUtils.isEmpty(previewUrl)) {
                loadThumbnail(Uri.parse(previewUrl));
                downloadHelper.applyDownloadStatus(status);
            } else {
                downloadHelper.applyUploadStatus(FileLoadState.Status.PREVIEW_ERROR);
                messageImage.setImageResource(DrawableRes.lp_messaging_ui_icon_image_broken);
            }
        } else {
            loadThumbnail(TextUtils.isEmpty(localUrl) ? null : Uri.parse(localUrl));
            downloadHelper.applyUploadStatus(status);
        }
    }

    @Override
    public void recycle() {
        super.recycle();

        setClickListener(null);
        setLongClickListener(null);
        // Drops the drawable so a reused holder doesn't show another message's picture.
        messageImage.setImageDrawable(null);
    }

    @Override
    public void setAccessibilityDescription() {
        final Context context = getContext();
        if (context != null) {
            final String you = context.getResources().getString(AccessibilityStringResources.lp_accessibility_you);
            String image;
            // CONSUMER_DOCUMENT is spoken as a file and every other type as a photo; the error
            // icon gets the resend label followed by that word.
            if (messageType2 == ChatMessage.MessageType.CONSUMER_DOCUMENT) {
                image = context.getResources().getString(AccessibilityStringResources.lp_accessibility_file);
            } else {
                image = context.getResources().getString(AccessibilityStringResources.lp_accessibility_photo);
            }
            String resendImage = context.getResources().getString(AccessibilityStringResources.lp_accessibility_resend) + " " + image;
            final String sender = getAccessibilityLabel();

            // Example: "You, Photo: caption, 10:42 Sent", built from the localized words, the
            // shown text, the timestamp and the sender label.
            setAccessibilityText(you + ", " + image + ": " + messageText.getText().toString() + ", " + timestamp + " " + sender);
            messageImage.setContentDescription(image);
            errorIcon.setContentDescription(resendImage);
        }

    }

}
