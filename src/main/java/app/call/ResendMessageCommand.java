/*
 * Sends an already stored message again. It keeps the conversation key as the event id instead of
 * generating one, and it never inserts a new row.
 */
package app.call;

import app.conversation.ChatMessage;

import app.content.MaskedMessage;

import messaging.MessagingController;

import chat.profile.JsonArrayHolder;

public class ResendMessageCommand extends SendMessageCommand {

    public ResendMessageCommand(MessagingController session, String conversationKey, String dialogId, String messageText, MaskedMessage maskedMessage) {
       super(session,dialogId,messageText, maskedMessage);
        this.eventId = conversationKey;
    }

    public ResendMessageCommand(MessagingController session, String conversationKey, String dialogId, String messageText, MaskedMessage maskedMessage,
                                JsonArrayHolder metadata) {
        this(session, conversationKey, dialogId, messageText, maskedMessage);
        this.metadata = metadata;
    }

    /**
     * Returning false keeps execute out of the first-run offline branch, which would create a
     * conversation request and store the message as a new offline row.
     */
    @Override
    protected boolean isSendAllowed(){
       return false;
    }

    @Override
    public void execute() {
        super.execute();
    }

    @Override
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        sendMessageIfDialogIsOpen();
    }
}
