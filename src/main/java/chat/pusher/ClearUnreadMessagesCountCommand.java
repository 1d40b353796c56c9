/*
 * A read acknowledgement command aimed at the clear path. It passes null for the parent's two
 * extra constructor arguments and resets the local unread state before the parent's completion
 * handling runs.
 */
package chat.pusher;

import core.Callback2;
import messaging.MessagingController;

/**
 * Clears the consumer's whole unread badge on the pusher (POST .../push/clear).
 */
public class ClearUnreadMessagesCountCommand extends SendReadAcknowledgementCommand {

    public ClearUnreadMessagesCountCommand(MessagingController controller, String brandId,
                                           Callback2<String, Exception> callback) {
        super(controller, brandId, null, null, callback);
    }

    @Override
    protected String getPath() {
        return "/clear";
    }

    @Override
    protected void onDone(String response) {
        // The local reset runs first, before the parent's onDone handles the response.
        UnreadStateProvider.companion.reset();
        super.onDone(response);
    }
}
