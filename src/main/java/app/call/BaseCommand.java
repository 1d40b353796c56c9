package app.call;

import app.conversation2.TaskErrorListener;

import messaging.MessagingController;

/**
 * Base of the history commands FetchConversationManager runs: the ids they query and the listener
 * that start receives. setResponseCallback starts the command with that listener.
 */
public abstract class BaseCommand implements call.Command {
    protected final MessagingController controller;
    protected final String targetId;
    protected final String conversationId;
    protected final String dialogId;
    protected final boolean updateDB;
    protected TaskErrorListener listener;

    public BaseCommand(MessagingController controller, String targetId, String conversationId, String dialogId,
                       boolean updateDB) {
        this.controller = controller;
        this.targetId = targetId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.updateDB = updateDB;
    }

    public void start(TaskErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void setResponseCallback(TaskErrorListener listener) {
        start(listener);
    }
}
