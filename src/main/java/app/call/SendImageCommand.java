/*
 * Image variant of the upload send. It only chooses the stored message type: CONSUMER_IMAGE_MASKED
 * when the MaskedMessage reports masking and CONSUMER_IMAGE otherwise, leaving the rest to
 * UploadExecutor.
 */
package app.call;

import androidx.annotation.NonNull;

import app.conversation.ChatMessage;

import app.content.MaskedMessage;

import messaging.MessagingController;

public class SendImageCommand extends UploadExecutor {

    public SendImageCommand(MessagingController session, String dialogId, String conversationId, String url, String fileName,
                            String dataUri, String eventId, MaskedMessage message) {

        super(session,dialogId,conversationId,url,fileName,dataUri,eventId, message);
    }

    @Override
    @NonNull
    protected ChatMessage.MessageType getMessageType(MaskedMessage message) {
        return message.isMasked() ? ChatMessage.MessageType.CONSUMER_IMAGE_MASKED : ChatMessage.MessageType.CONSUMER_IMAGE;
    }
}
