package app.conversation2;

import java.util.List;

import app.conversation.BrandScopedRunner;
import app.conversation.Conversation;
import messaging.MessagingController;
import logging.Logger;

/**
 * This class is used to refresh conversations that were updated on the backend, but are
 * not updated on the sdk.
 */
public class RefreshConversationsTask extends CallbackTask {

    private final MessagingController chatStore;

    /**
     * Creates {@link RefreshConversationsTask} class.
     *
     * @param messagingController {@link MessagingController}
     */
    public RefreshConversationsTask(MessagingController messagingController) {
        chatStore = messagingController;
    }

    /**
     * Executes the fetch for updated content for each of the closed conversations.
     *
     * @param conversations List of all closed conversations the user has.
     */
    private void refreshConversations(List conversations) {
        FetchConversationManager chatsUpdater = new FetchConversationManager(chatStore);
        // A null or empty list only logs and refreshes nothing.
        if (conversations != null && conversations.size() != 0) {
            for (Object rec : conversations) {
                // Elements are cast to Conversation; anything else throws ClassCastException.
                Conversation conversation = (Conversation) rec;
                // check if conversation has already been refreshed
                if (!chatStore.conversationsManager.isClosedRefreshed(conversation.getId())) {
                    Logger.INSTANCE.debug("RefreshNotUpdatedConversationsTask", "refreshing conversation : " + conversation.getId());
                    String msgText = conversation.getId();
                    // The update request is registered before the fetch for that conversation
                    // starts.
                    chatStore.conversationsManager.addUpdateRequest(msgText, 0);
                    chatsUpdater.refreshConversation(conversation);
                } else {
                    Logger.INSTANCE.debug("RefreshNotUpdatedConversationsTask", "Conversation is already been refreshed: " + conversation.getId());
                }
            }
            // The count includes conversations skipped as already refreshed.
            Logger.INSTANCE.debug("RefreshNotUpdatedConversationsTask", "finished refreshing " + conversations.size() + " conversations");
        } else {
            Logger.INSTANCE.debug("RefreshNotUpdatedConversationsTask", "All conversation are up to date.");
        }
    }

    /**
     * Get all closed conversations that were not refreshed with the backend and their exact
     * statuses.
     */
    private void fetchStaleConversations() {
        Logger.INSTANCE.debug("RefreshNotUpdatedConversationsTask", "run RefreshNotUpdatedConversationsTask");
        chatStore.conversationsManager.queryConversationsTask(brandId)
                .onResult(list -> this.refreshConversations(list))
                .execute();
        chatStore.conversationsManager.refreshUmsConversations(brandId);
    }

    @Override
    public void execute() {
        BrandScopedRunner runner = new BrandScopedRunner(chatStore.connectionManager, brandId, this::fetchStaleConversations);
        runner.execute();
        // Success is reported once the runner returns and does not depend on the outcome of any
        // refresh.
        callback.onSuccess();
    }
}
