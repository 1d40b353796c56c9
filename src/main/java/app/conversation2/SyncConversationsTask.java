package app.conversation2;

import java.util.List;

import app.conversation.Brand;
import app.conversation.ConversationPayload;
import messaging.MessagingController;

/**
 * Last session step: syncs the conversation list of the session's first change notification when
 * it has arrived; otherwise the notification syncs it on arrival.
 */
public class SyncConversationsTask extends CallbackTask {
    private final MessagingController controller;

    public SyncConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        Brand brand = controller.connectionManager.getBrand(brandId);
        List<ConversationPayload> conversations = brand == null ? null : brand.takeConversations();
        if (conversations != null) {
            new FetchConversationManager(controller).syncConversations(brandId, conversations, null);
        }
        callback.onSuccess();
    }
}
