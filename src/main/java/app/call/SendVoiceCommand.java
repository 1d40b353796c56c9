/*
 * Voice variant of the upload send. Every row is CONSUMER_VOICE whether or not the text is masked,
 * and the file content is turned into a data URI with the MIME type given at construction.
 */
package app.call;

import androidx.annotation.NonNull;

import app.conversation.ChatMessage;

import app.content.MaskedMessage;

import messaging.MessagingController;

public class SendVoiceCommand extends UploadExecutor {

    private String mimeType;

    public SendVoiceCommand(MessagingController session, String dialogId, String conversationId, String url, String fileName,
                            String dataUri, String eventId, MaskedMessage message,String mimeType) {

        super(session,dialogId,conversationId,url,fileName,dataUri,eventId, message);
        this.mimeType = mimeType;
    }

    @Override
    @NonNull
    protected ChatMessage.MessageType getMessageType(MaskedMessage message) {
        return ChatMessage.MessageType.CONSUMER_VOICE;
    }

    @Override
    public void setFileDetails(String url, String fileName, String dataUri) {
        super.setFileDetails(url, fileName, dataUri);
        this.dataUri = "data:" + mimeType + ";base64," + dataUri;
    }
}
