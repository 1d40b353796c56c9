package app.call;

import app.content.MaskedMessage;

import messaging.MessagingController;

/**
 * Base of a text message that is sent again from the queue. The row already holds the text, its
 * key, owner, public id and link, so only the ids and the masked text are needed to publish it.
 */
public abstract class BaseQueuedSendCommand extends SendMessageCommand {

    public BaseQueuedSendCommand(MessagingController session, String dialogId, String conversationId, String messageText,
                                 String conversationKey, String owner, String publicAmsMessageId, MaskedMessage message,
                                 String originalURL) {
        super(session, dialogId, conversationId, message);
    }
}
