package app.call;

import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.FileStorage;
import app.content.MaskedMessage;
import app.content.ProtocolVersion;
import app.conversation.ChatMessage;
import app.conversation.FileMessage;
import app.messages.MessageItem;
import app.request.UploadCallback;
import messaging.MessagingController;

/**
 * Sends a file message. start stores the consumer's message (a queued resend marks its stored row
 * instead) and tells the progress listener it is ready for the file transfer; once the file is
 * stored remotely, setPublishParams names it and execute publishes a "hosted/file" ContentEvent
 * {caption, relativePath, fileType, preview} into the active dialog. The url is the local file
 * until the remote path replaces it.
 */
public abstract class UploadExecutor extends SendMessageCommand {

    public interface ProgressListener {
        void onProgress(long messageRowId, long fileRowId, boolean isUploading);

        void onReady();
    }

    protected String url;
    protected String fileName;
    protected String dataUri;
    private String extension;
    private String preview;
    private UploadCallback uploadCallback;
    private ProgressListener progressListener;
    private volatile boolean stopped;

    public UploadExecutor(MessagingController session, String targetId, String brandId, String url, String fileName,
                          String dataUri, String eventId, MaskedMessage message) {
        super(session, targetId, brandId, message);
        this.url = url;
        this.fileName = fileName;
        this.dataUri = dataUri;
        this.eventId = eventId;
        // A queued resend finds its stored row instead of storing one, and goes on with that row's file.
        queueListener = (rowId, sequenceValue, isNew) -> {
            FileMessage file = session.serviceState.getFileByMessageRowId(rowId);
            onFileStored(rowId, file == null ? -1 : file.getFileRowId());
        };
    }

    protected abstract ChatMessage.MessageType getMessageType(MaskedMessage message);

    public void setFileDetails(String url, String fileName, String dataUri) {
        this.url = url;
        this.fileName = fileName;
        this.dataUri = dataUri;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setPublishParams(String url, String extension, String preview) {
        this.url = url;
        this.extension = extension;
        this.preview = preview;
    }

    public void setPublishOptions(boolean showJson, UploadCallback callback) {
        this.uploadCallback = callback;
    }

    /** The file details are set here, once a subclass's own fields (the voice MIME type) are. */
    public void start() {
        setFileDetails(url, fileName, dataUri);
        addMessageAndSend(session.dialogManager.getConfig() == null ? "TEMP_DIALOG" : session.dialogManager.getConfig().getDialogId(),
                message, ChatMessage.MessageStatus.PENDING);
    }

    /** Stores the message without sending it: execute publishes it once the file is stored remotely. */
    @Override
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        addMessageToDB(dialogId, message, status);
    }

    /** The stored message gets its file row (local copy, preview), then the listener hears both row ids. */
    @Override
    protected void onMessageStored(Long rowId) {
        super.onMessageStored(rowId);
        FileMessage file = new FileMessage(FileStorage.savePreviewImage(session.getContext(), dataUri, dialogId),
                url.substring(url.lastIndexOf('.') + 1), url, null, rowId);
        onFileStored(rowId, session.serviceState.addFileAsync(rowId, file).get());
    }

    private void onFileStored(long rowId, long fileRowId) {
        if (progressListener != null && !stopped) {
            progressListener.onProgress(rowId, fileRowId, true);
            progressListener.onReady();
        }
    }

    public void cancel() {
        stopped = true;
    }

    public void markFailed() {
        stopped = true;
        session.formManager.updateMessageStateByEventIdAsync(eventId, ChatMessage.MessageStatus.ERROR);
    }

    @Override
    public void execute() {
        if (!stopped) {
            sendMessageIfDialogIsOpen();
        }
    }

    @Override
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        ChatMessage chatMessage = super.buildChatMessage(dialogId, message, status);
        // The file's MIME type is the content type a resend finds the file type by.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return new ChatMessage(chatMessage.getOriginatorId(), message.getDbMessage(), chatMessage.getTimestamp(), dialogId,
                eventId, getMessageType(message), status, -1, mimeType, ProtocolVersion.NONE);
    }

    @Override
    protected MessageItem createMessage(MessagingController session, String eventId, String dialogId, String conversationId,
                                        String activeDialogId, String ownerId) {
        MessageItem item = super.createMessage(session, eventId, dialogId, conversationId, activeDialogId, ownerId);
        JSONObject file = new JSONObject();
        try {
            file.put("caption", message.getServerMessage());
            file.put("relativePath", url);
            file.put("fileType", extension);
            file.put("preview", preview == null ? dataUri : preview);
        } catch (JSONException e) {
            // keys are constant
        }
        item.setMessage(file.toString());
        item.setContentType("hosted/file");
        return item;
    }
}
