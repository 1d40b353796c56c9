package app.conversation2;

import app.conversation.Brand;
import messaging.MessagingController;

/**
 * First session step: forgets the previous session's subscriptions and dialog fetches, and marks
 * the brand's history and conversation list as not yet synced.
 */
public class ResetSessionTask extends CallbackTask {
    private final MessagingController controller;

    public ResetSessionTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        controller.getUiState().clearSubscriptions();
        FetchConversationManager.clearDialogRequestStatus();
        Brand brand = controller.connectionManager.getBrand(brandId);
        if (brand != null) {
            brand.setHistoryUpdated(false);
            brand.setSyncPending(true);
            brand.takeConversations();
        }
        callback.onSuccess();
    }
}
