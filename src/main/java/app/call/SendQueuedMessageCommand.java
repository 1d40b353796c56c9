/*
 * Re-queues a text message whose row already exists. With isSendAllowed false, execute skips the
 * first-run offline branch. Instead of inserting a row, addMessageAndSend marks the row with this
 * eventId as QUEUED and looks up its row id. onQueued keeps that id in queuedId and hands it to
 * the queue listener with the sequence value and isNew set to false.
 */
package app.call;

import app.conversation.ChatMessage;

import app.content.MaskedMessage;

import messaging.MessagingController;

public class SendQueuedMessageCommand extends BaseQueuedSendCommand {
    /**
     * Passed through unchanged to onMessageQueued.
     */
    private long sequenceValue;

    public SendQueuedMessageCommand(MessagingController session, String dialogId, String conversationId, String messageText, String conversationKey,
                                    String owner, String publicAmsMessageId, MaskedMessage message, String originalURL, String eventId, long sequenceValue) {
        super(session, dialogId, conversationId, messageText, conversationKey, owner, publicAmsMessageId, message, originalURL);

        this.sequenceValue = sequenceValue;
        // Set after the superclass constructor, so this is the id used to find and update the
        // stored row.
        this.eventId = eventId;
    }

    @Override
    protected boolean isSendAllowed() {
        return false;
    }

    @Override
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        session.formManager.updateMessageStateByEventIdAsync(eventId, ChatMessage.MessageStatus.QUEUED);
        session.formManager.getRowIdByEventIdAsync(eventId)
                .setResultListener(this::onQueued)
                .execute();
    }

    private void onQueued(Long queuedId) {
        this.queuedId = queuedId;
        if (queueListener != null) {
            queueListener.onMessageQueued(queuedId, sequenceValue, false);
        }
    }
}
