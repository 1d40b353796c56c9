package session;

import java.util.ArrayList;

import app.conversation.ConfigRecord;
import app.messages.MessageItem;
import app.model.DialogState;
import messaging.MessagingController;
import scheduler.TaskScheduler;

/**
 * Sends the messages an active dialog held while it was pending or queued, once it is open.
 */
public class MessageEventsManager {
    private final MessagingController controller;

    public MessageEventsManager(MessagingController controller) {
        this.controller = controller;
    }

    public void flushEvents() {
        ConfigRecord dialog = controller.dialogManager == null ? null : controller.dialogManager.getConfig();
        if (dialog == null || dialog.getState() != DialogState.OPEN) {
            return;
        }
        ArrayList<MessageItem> messages;
        // The command that holds a message takes the same lock: none is added between the copy and the clear.
        synchronized (dialog) {
            messages = new ArrayList<>(dialog.getPendingMessages().getMessages());
            dialog.getPendingMessages().clearMessages();
        }
        for (MessageItem message : messages) {
            TaskScheduler.getInstance().send(message);
        }
    }
}
