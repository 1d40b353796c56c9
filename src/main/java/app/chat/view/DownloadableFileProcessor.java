/*
 * Drives the status icon of a file message from a FileLoadState.Status. restoreState reads a row
 * id, URLs, the file type and a status ordinal from a Bundle. It takes the download path when a
 * local URL or full image exists. Otherwise it takes the upload path when a preview exists or the
 * message is a consumer document or voice message. Both paths map each status to the abstract
 * showNotStarted, showInProgress and showCompleted hooks that subclasses implement, or to stopping
 * the animation. For voice messages, the play button is hidden or shown along the way. Animations
 * start only when none is already running on the status image.
 */
package app.chat.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.conversation.ChatMessage;
import app.messaging.ui.AnimRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;
import files.FileLoadState;
import logging.Logger;
import util2.MessageUtils;

public abstract class DownloadableFileProcessor {

    /**
     * -1 stands for no row id. restoreState keeps the current value when the key is absent.
     */
    protected long fileRowId = -1;

    public DownloadableFileProcessor(View rootView,
                                     ChatMessage.MessageType messageType) {
        // The status image lookup has to succeed, because the log line below dereferences it.
        mRootView = rootView;
        statusImage = rootView.findViewById(LpIds.lpui_message_status_image);
        mMessageType = messageType;
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " ctor AmsConsumerFileViewHolder. holder hashcode: " + this.hashCode());
    }

    protected void hideVoicePlayButton() {
        // Only consumer voice messages look up and change the play button.
        if (mMessageType == ChatMessage.MessageType.CONSUMER_VOICE) {
            View voicePlayButton = mRootView.findViewById(LpIds.lpui_voice_play_pause_button);
            voicePlayButton.setVisibility(View.INVISIBLE);
        }
    }

    public void restoreState(Bundle bundle) {

        // extract relevant parameters from bundle
        fileRowId = bundle.getLong("EXTRA_FILE_ROW_ID", fileRowId);
        localUrl = bundle.getString("EXTRA_LOCAL_URL", null);
        previewUrl = bundle.getString("EXTRA_PREVIEW", null);
        fileType = bundle.getString("EXTRA_FILE_TYPE", null);
        // -1 means no status was saved, in which case nothing is applied.
        int statusInt = bundle.getInt("EXTRA_LOAD_STATUS", -1);
        // determine load status
        if (statusInt > -1) {

            boolean fullImageExists = bundle.getBoolean("EXTRA_FULL_IMAGE_EXISTS", false);
            // The ordinal indexes the enum values, so it must match the enum order in use when the
            // state was saved. A larger number throws ArrayIndexOutOfBoundsException.
            FileLoadState.Status status = FileLoadState.Status.values()[statusInt];
            if (!TextUtils.isEmpty(localUrl) || fullImageExists) {
                applyDownloadStatus(status);
            } else {
                boolean previewImageExists = bundle.getBoolean("EXTRA_PREVIEW_IMAGE_EXISTS", false);
                // Documents and voice messages take the upload path even without a preview. Any
                // other type with no local, full or preview image shows no status.
                if (!TextUtils.isEmpty(previewUrl) || previewImageExists ||
                        mMessageType == ChatMessage.MessageType.CONSUMER_DOCUMENT ||
                        mMessageType == ChatMessage.MessageType.CONSUMER_VOICE) {
                    applyUploadStatus(status);
                }
            }
        }
    }


    protected void applyUploadStatus(FileLoadState.Status loadStatus) {
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " applyLoadStatusForUploadFlow " + loadStatus);
        switch (loadStatus) {

            // NOT_STARTED and PREVIEW_ERROR both lead to the not-started state.
            case NOT_STARTED:
            case PREVIEW_ERROR:
                showNotStarted();
                break;

            case FAILED:
                // stopAnimation shows the play button of a voice message, and hideVoicePlayButton
                // then hides it. This order leaves the button invisible while the error icon is
                // shown.
                stopAnimation();
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(getErrorIconRes());
                hideVoicePlayButton();
                break;

            case PROCESSING:
            case DOWNLOADING:
            case UPLOADING:
            case REQUESTING_URL:
                showInProgress();
                break;
            case COMPLETED:
                showCompleted();

                break;
            // No status is left for this branch, as every value reaching it already has its own
            // case.
            default:
                // do nothing
                break;
        }
    }


    protected void applyDownloadStatus(FileLoadState.Status loadStatus) {
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " applyLoadStatusForUploadFlow " + loadStatus);
        // The icon is hidden first, and only the subclass hooks may show it again. FAILED just
        // stops the animation. PREVIEW_ERROR falls to default and keeps the icon hidden.
        statusImage.setVisibility(View.INVISIBLE);
        switch (loadStatus) {

            case NOT_STARTED:
            // In the download flow, NOT_STARTED counts as completed.
            case COMPLETED:
                showCompleted();
                break;

            case FAILED:
                stopAnimation();
                break;

            case PROCESSING:
            case DOWNLOADING:
            case UPLOADING:
            case REQUESTING_URL:
                showInProgress();
                break;
            default:
                // do nothing
                break;
        }
    }

    protected int getErrorIconRes() {
        // Voice messages get the voice download icon, and every other type gets the image error
        // icon.
        int errorIconResId = !(mMessageType == ChatMessage.MessageType.CONSUMER_VOICE) ? DrawableRes.lpmessaging_ui_image_error_download : DrawableRes.lpmessaging_ui_voice_download;
        return errorIconResId;
    }

    public void setFileRowId(long fileRowId) {
        this.fileRowId = fileRowId;
    }

    public void startFailedAnimation() {
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " startFailedAnimation mFileStatusView.getAnimation() = " + statusImage.getAnimation());
        // Checking for a running animation keeps repeated calls from restarting the bounce.
        if (statusImage.getAnimation() == null) {
            Animation failAnimation = AnimationUtils.loadAnimation(statusImage.getContext(), AnimRes.lpmessaging_ui__voice_right_left_bounce);
            statusImage.setImageResource(DrawableRes.lpmessaging_ui_voice_download);
            statusImage.startAnimation(failAnimation);
        }
    }

    protected void startProgressAnimation() {
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " startProgressBar mFileStatusView.getAnimation() = " + statusImage.getAnimation());
        // A loading drawable is set only when no animation is running on the status image.
        if (statusImage.getAnimation() == null) {
            MessageUtils.setLoadingDrawable(statusImage, DrawableRes.lpmessaging_ui_voice_progress_bar);
        }
    }

    protected void stopAnimation() {
        Logger.instance.debug("AmsDownloadableFileViewProcessor", statusImage.hashCode() + " startProgressBar mFileStatusView.getAnimation() = " + statusImage.getAnimation());
        if (statusImage.getAnimation() != null) {
            statusImage.clearAnimation();
        }
        // For voice messages, the play button becomes visible again once the animation stops.
        if (mMessageType == ChatMessage.MessageType.CONSUMER_VOICE) {
            View voicePlayButton = mRootView.findViewById(LpIds.lpui_voice_play_pause_button);
            voicePlayButton.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void showInProgress();

    protected abstract void showNotStarted();

    protected abstract void showCompleted();

    protected ImageView statusImage;

    private View mRootView;
    private ChatMessage.MessageType mMessageType;

    /**
     * Filled by restoreState. Each one is null when its key is missing from the Bundle.
     */
    public String localUrl;
    public String previewUrl;
    public String fileType;

}
