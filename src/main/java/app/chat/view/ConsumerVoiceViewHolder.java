/*
 * Extends the consumer bubble to show a voice message, with download, play/pause, duration and
 * playback progress. bindVoiceMessage picks the path. With a local file it loads the duration,
 * wires play/pause and applies the download status; without one it wires a download click and
 * applies the upload status. Both paths drive the inner DownloadableFileProcessor, whose callbacks
 * swap the status image and the play button. Playback goes through the record store shared from
 * the service: this holder joins its listener list while playing, and the store's callbacks toggle
 * the playing flag and a ValueAnimator that fills the progress bar. setCurrentPlaying resumes that
 * display for audio already playing.
 */
package app.chat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.conversation.CacheEntry;
import app.conversation.ChatMessage;

import core.AppContext;
import app.content.DateUtil;
import app.content.PendingRecords;

import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.LpIds;

import audio.AudioAccessibilityStrings;

import core.Callback2;

import chat.core.PinLoginPresenter;

import com.evdedex.lpappointmentscheduler.views.CustomTextView;

import files.FileLoadState;

import logging.Logger;

import messaging.ServiceHolder;

import metadata.MessageMetadata;

import upload.FileType;

public class ConsumerVoiceViewHolder extends ConsumerMessageViewHolder implements PinLoginPresenter {

    /**
     * Player obtained from the service; this holder adds itself to its listener list while playing
     * and removes itself when stopped, completed or recycled.
     */
    private PendingRecords audioPlayer;

    /**
     * Both stay -1 until set from the bound message or from saved state.
     */
    private long fileRowId = -1;
    private long previewLocation = -1;
    private ImageView playPauseButton;
    private ProgressBar progressBar;
    private CustomTextView durationText;
    private ImageView statusImage;
    /**
     * Created only when playback starts or resumes; setPlayingState(false) and recycle cancel it.
     */
    private ValueAnimator progressAnimator;
    /**
     * bindState rewires play/pause from saved state only while this is false; recycle resets it.
     */
    private boolean initialized = false;
    private DownloadableFileProcessor voiceState;
    private String fileUrl;
    private String previewUri;
    private String sessionId;
    /**
     * Tracks whether this holder's file is playing; the play/pause click toggles on this flag, not
     * on the player's own state.
     */
    private boolean playing = false;

    public ConsumerVoiceViewHolder(View v, ChatMessage.MessageType messageType, String sessionId) {
        super(v, messageType);
        playPauseButton = (ImageView) v.findViewById(LpIds.lpui_voice_play_pause_button);
        progressBar = (ProgressBar) v.findViewById(LpIds.lpui_voice_play_progress_bar);
        durationText = (CustomTextView) v.findViewById(LpIds.lpui_voice_duration_text_view);
        statusImage = (ImageView) v.findViewById(LpIds.lpui_message_status_image);

        this.sessionId = sessionId;
        audioPlayer = ServiceHolder.getInstance().getService().getDialogRecordStore();

        // this processor is used only for Downloading.
        voiceState = new DownloadableFileProcessor(v, messageType) {
            @Override
            protected void showCompleted() {
                stopAnimation();
                statusImage.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            protected void showNotStarted() {
                stopAnimation();
                statusImage.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                statusImage.setImageResource(DrawableRes.lpmessaging_ui_voice_download);
                bindDownloadClick(fileUrl, previewLocation, fileRowId, previewUri);
            }

            @Override
            protected void showInProgress() {
                statusImage.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                startProgressAnimation();
            }
        };
    }

    /**
     * The animator emits integer milliseconds up to the duration, which matches the bar's max set
     * alongside it.
     */
    private void updateProgress(ValueAnimator animation) {
        progressBar.setProgress((Integer) animation.getAnimatedValue());
    }

    /**
     * When the socket for this session is not ready, only the processor's failed animation runs
     * and no download starts. Otherwise the service downloads the file as VOICE, with the session
     * id passed for both of its id parameters.
     */
    private void startDownload(String fileUrl, long previewLocation, long fileRowId, String previewUri, View v) {
        boolean isConnected = ServiceHolder.getInstance().getService().connectionManager.isSocketReady(sessionId);
        if (!isConnected) {
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "onClick: Socket not ready, play fail animation");
            voiceState.startFailedAnimation();
        } else {
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "onClick: Download voice file " + fileUrl);
            ServiceHolder.getInstance().getService().startDownloadPhoto(FileType.VOICE, sessionId, sessionId, fileUrl, previewLocation, fileRowId, previewUri);
        }
    }

    private void onPlayPauseClicked(String fileUrl, View v) {
        if (playing) {
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "Play/pause button clicked. Stop playing");
            stopPlaying();
        } else {
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "Play/pause button clicked. Start playing file: " + fileUrl);
            startPlaying(fileUrl);
        }
    }

    /**
     * The arguments are captured in the listener, so pointing the click at another message
     * requires binding it again.
     */
    private void bindDownloadClick(final String fileUrl, final long previewLocation, final long fileRowId, final String previewUri) {
        final ConsumerVoiceViewHolder self = this;
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.startDownload(fileUrl, previewLocation, fileRowId, previewUri, v);
            }
        });
    }

    /**
     * Asynchronous: on failure the text is set to 00:00 without changing visibility, while success
     * formats the milliseconds and makes the hidden duration visible.
     */
    private void loadDuration(String fileUrl) {
        PendingRecords.getDuration(
                fileUrl,
                new Callback2<Integer, Exception>() {
                    @Override
                    public void onError(Exception error) {

                        Logger.INSTANCE.w("AmsConsumerVoiceViewHolder", "onError: error getting the voice file duration. Set 00:00", error);
                        durationText.setText("00:00");
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "onSuccess: set the duration string from milliseconds: " + result);
                        durationText.setVisibility(View.VISIBLE);
                        durationText.setText(DateUtil.formatDuration(result));
                    }
                }
        );
    }

    private void bindPlayPauseClick(final String fileUrl) {
        final ConsumerVoiceViewHolder self = this;
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onPlayPauseClicked(fileUrl, v);
            }
        });
    }

    /**
     * The single place that keeps the flag, icon and content description in sync. Stopping also
     * cancels the progress animation and resets the bar to zero, which relies on progressAnimator
     * having been created by an earlier start or resume.
     */
    private void setPlayingState(boolean isPlaying) {
        playing = isPlaying;
        final Drawable icon;
        if (isPlaying) {
            icon = ContextCompat.getDrawable(itemView.getContext(), DrawableRes.lp_messaging_ui_ic_voice_pause);
            playPauseButton.setContentDescription(AppContext.instance.getContext().getString(AudioAccessibilityStrings.lp_accessibility_audio_pause_button));
        } else {
            icon = ContextCompat.getDrawable(itemView.getContext(), DrawableRes.lp_messaging_ui_ic_voice_play);
            playPauseButton.setContentDescription(AppContext.instance.getContext().getString(AudioAccessibilityStrings.lp_accessibility_audio_play_button));
            progressAnimator.cancel();
            progressBar.setProgress(0);
        }
        playPauseButton.setImageDrawable(icon);
    }

    /**
     * Resend a message (re-publish) specifically for AmsConsumerVoiceViewHolder.
     *
     * @param metaData    message metadata.
     * @param messageType message type.
     * @return resource id of the string with error message otherwise -1
     */
    @Override
    protected int resendMessage(final MessageMetadata metaData, ChatMessage.MessageType messageType) {
        // Unlike the base version, this passes fileRowId to the service's resendMessage; the
        // message text is masked before it is logged.
        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "resend: resending message: " + Logger.INSTANCE.mask(metaData.getText()));
        return ServiceHolder.getInstance().getService().resendMessage(
                metaData.getEventId(),
                metaData.getDialogId(),
                fileRowId,
                messageType, false);
    }

    @Override
    public void bindState(Bundle state, MessageMetadata metaData) {
        super.bindState(state, metaData);
        // The processor restores its own download state first; the row id then keeps its current
        // value when the bundle holds none.
        voiceState.restoreState(state);
        fileRowId = state.getLong("EXTRA_FILE_ROW_ID", fileRowId);
        String fileUrl = state.getString("EXTRA_LOCAL_URL", null);
        // Duration and play/pause are wired from the saved local URL only when one exists and the
        // holder is not marked initialized.
        if (!initialized && !TextUtils.isEmpty(fileUrl)){
            loadDuration(fileUrl);
            bindPlayPauseClick(fileUrl);
        }
        setAccessibilityDescription();
    }

    @Override
    public void stopPlaying() {
        // Order: leave the listener list, stop the shared player, then reset the UI to the play
        // icon.
        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "stopPlaying: stop playing audio file");
        audioPlayer.getPlaybackListeners().remove(this);
        audioPlayer.stop();
        setPlayingState(false);
    }

    @Override
    public void recycle() {
        super.recycle();

        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "recycle: recycling AmsConsumerVoiceViewHolder");
        // Only a playing holder has an animator and a listener registration to undo; both flags
        // are cleared either way.
        if (playing) {
            progressAnimator.cancel();
            progressBar.setProgress(0);
            audioPlayer.getPlaybackListeners().remove(this);
        }
        initialized = false;
        playing = false;
    }

    /**
     * Plays locally stored voice messages (after download/send)
     *
     * @param voiceUri Voice file path
     */
    public void startPlaying(String voiceUri) {
        // Registers as a listener and stops any current playback before asking the store to play;
        // the same URI is passed for both path arguments.
        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "playVoiceMessage: play audio file: " + voiceUri);
        audioPlayer.getPlaybackListeners().add(this);
        audioPlayer.stop();
        audioPlayer.play(
                voiceUri,
                voiceUri,
                new PendingRecords.PlaybackCallback() {
                    @Override
                    public void onPlaybackCompleted(boolean isStoppedByUser, String playedUri) {
                        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "onPlaybackCompleted: audio playback reached end of file");
                        audioPlayer.getPlaybackListeners().remove(ConsumerVoiceViewHolder.this);
                        setPlayingState(false);
                    }

                    @Override
                    public void onPlaybackStarted(String playedUri, int duration) {
                        // The reported duration sets both the animation length and the bar max, so
                        // progress advances one unit per millisecond. Example: a duration of 5000
                        // animates 0 to 5000 over 5 seconds.
                        setPlayingState(true);

                        //Progress Animator per duration
                        progressAnimator = ValueAnimator.ofInt(0, duration);
                        progressAnimator.setDuration(duration);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressBar.setMax(duration);
                        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                updateProgress(valueAnimator);
                            }
                        });
                        progressAnimator.start();
                    }
                });
    }

    /**
     * Re-attaches to audio already playing in the shared store: no play call is made; only the UI,
     * the listener registration and the completion callback are restored.
     */
    public void setCurrentPlaying(String filePath, int location, int duration) {
        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "setCurrentPlaying: binding currently playing file. "
                + "FilePath = " + filePath + ", Location = " + location + ", Duration = " + duration);
        setPlayingState(true);

        audioPlayer.getPlaybackListeners().add(this);
        Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "setCurrentPlaying: current location: " + audioPlayer.getCurrentPosition());
        //Progress Animator resume from the current location to the duration
        progressAnimator = ValueAnimator.ofInt(location, duration);
        // Example: location 3000 and duration 10000 animate 3000 to 10000 over 7000 ms, the same
        // per-millisecond rate as a fresh start.
        progressAnimator.setDuration(duration - location);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressBar.setMax(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                updateProgress(valueAnimator);
            }
        });
        progressAnimator.start();
        // Only completion matters here; playback has already started, so onPlaybackStarted is left
        // empty.
        audioPlayer.setPlaybackCallback(filePath, new PendingRecords.PlaybackCallback() {
            @Override
            public void onPlaybackCompleted(boolean isStoppedByUser, String playedUri) {
                Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", "onPlaybackCompleted: audio playback reached end of file");
                audioPlayer.getPlaybackListeners().remove(ConsumerVoiceViewHolder.this);
                setPlayingState(false);
            }

            @Override
            public void onPlaybackStarted(String playedUri, int duration) {

            }
        });
    }

    public void bindVoiceMessage(final String voiceUri,
                                 final FileLoadState.Status loadStatus,
                                 final CacheEntry chatMessagesContainer) {
        // The duration stays hidden until loadDuration succeeds.
        durationText.setVisibility(View.INVISIBLE);
        // These fields are stored before either branch because showNotStarted may later rebind the
        // download click from them.
        this.fileUrl = chatMessagesContainer.getFileMessage().getSwiftPath();
        this.previewLocation = chatMessagesContainer.getMessage().getRowId();
        this.fileRowId = chatMessagesContainer.getFileMessage().getFileRowId();
        this.previewUri = chatMessagesContainer.getFileMessage().getPreview();
        if (!TextUtils.isEmpty(voiceUri)) { //File was found, display it in correct state according to load status
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", statusImage.hashCode() + " fullImagePath available loadStatus = "
                    + loadStatus);
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),
                    DrawableRes.lp_messaging_ui_ic_voice_play));
            loadDuration(voiceUri);
            bindPlayPauseClick(voiceUri);
            // A local file means the download status drives the processor; in the other branch the
            // upload status does.
            voiceState.applyDownloadStatus(loadStatus);
        } else { // File wasn't found, display preview state with download indication
            Logger.INSTANCE.d("AmsConsumerVoiceViewHolder", statusImage.hashCode() + " previewUri available loadStatus = "
                    + loadStatus);
            bindDownloadClick(fileUrl, previewLocation, fileRowId, previewUri);
            voiceState.applyUploadStatus(loadStatus);
        }
    }

    @Override
    public void setAccessibilityDescription() {
        // Voice rows read only the label, a voice marker and the timestamp; unlike the text
        // holder, no status or message text is included.
        Context con = getContext();
        if (con == null) return;
        String label = con.getResources().getString(AccessibilityStringResources.lp_accessibility_you);
        String voice = con.getResources().getString(AccessibilityStringResources.lp_accessibility_voice);
        String buttonText = con.getResources().getString(AccessibilityStringResources.lp_accessibility_resend) + " " + voice;
        errorIcon.setContentDescription(buttonText);
        setAccessibilityText(label + ", " + voice + ": " + timestamp);
    }
}
