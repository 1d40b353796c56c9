package conversation;

import messaging.MessagingController;
import messaging.ServiceHolder;

/**
 * Answers, for code outside the controller, whether a brand has an open conversation and whether
 * its connection is active.
 */
public class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public boolean hasActiveConversation(String brandId) {
        MessagingController controller = ServiceHolder.getInstance().getService();
        return controller != null && controller.conversationsManager != null
                && controller.conversationsManager.isConversationOpen(brandId);
    }

    public boolean isActiveBrand(String brandId) {
        MessagingController controller = ServiceHolder.getInstance().getService();
        return controller != null && controller.connectionManager != null
                && controller.connectionManager.isBrandActive(brandId);
    }
}
