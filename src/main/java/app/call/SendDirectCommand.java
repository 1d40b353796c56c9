/*
 * Sends a form message straight to the dialog. The owner id is kept as the event id, and the step
 * that stores a new row is replaced by a direct call to sendMessageIfDialogIsOpen.
 */
package app.call;

import app.conversation.ChatMessage;
import app.conversation.FormMessage;

import app.content.MaskedMessage;

import messaging.MessagingController;

public class SendDirectCommand extends SubmitFormTask {
    public SendDirectCommand(FormMessage message, String ownerId, MaskedMessage maskedMessage, MessagingController session) {
        super(message, maskedMessage, session);
        this.eventId = ownerId;
    }

    @Override
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        sendMessageIfDialogIsOpen();
    }
}
