/*
 * Marks the brand's pending messages as failed and closes its local conversation and pending
 * dialog, then reports through the callback from setCallback, which must be set before execute.
 */
package app.conversation2;

import app.conversation.BrandScopedRunner;
import app.conversation.ConversationRepository;
import app.conversation.DialogManager;
import app.conversation.MessageManager;
import messaging.MessagingController;
import logging.Logger;
import session.DialogActions;

/**
 * Represents the task to set to failed all pending messages.
 *
 */
public class FailPendingMessagesTask extends CallbackTask {

    private MessageManager messageStore;
    private ConversationRepository chatStore;
    private DialogManager conversationStore;
    private DialogActions dataStore;

    /**
     * Creates {@link FailPendingMessagesTask} class.
     *
     * @param messagingController {@link MessagingController}
     */
    public FailPendingMessagesTask(MessagingController messagingController) {
        messageStore = messagingController.formManager;
        chatStore = messagingController.conversationsManager;
        conversationStore = messagingController.dialogManager;
        dataStore = messagingController.connectionManager;
    }

    /**
     * Set all the currently pending messages to failed.
     */
    private void markAllPendingFailed() {
        this.messageStore.markPendingMessagesAsErrorAsync(this.brandId);
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug("HandlePendingMessagesTask", "Running mark all pending messages as failed task...");
        // Marking runs through BrandScopedRunner with the connection manager and brand id. The two
        // local close steps follow, and success is reported before the conversation event is sent.
        new BrandScopedRunner(dataStore, brandId, this::markAllPendingFailed).execute();
        chatStore.closeConversationLocally(brandId);
        conversationStore.closePendingDialog(brandId);
        callback.onSuccess();
        chatStore.sendConversationEvent(brandId);
    }
}
