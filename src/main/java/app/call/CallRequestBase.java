package app.call;

import app.conversation2.TaskErrorListener;
import messaging.MessagingController;

/**
 * Base of the history requests FetchConversationManager runs as commands: the ids they query and
 * the listener set through setResponseCallback before execute.
 */
public abstract class CallRequestBase implements call.Command {
    protected final MessagingController controller;
    protected final String accountId;
    protected final String conversationId;
    protected final String dialogId;
    protected final boolean updateUi;
    protected TaskErrorListener callback;

    public CallRequestBase(MessagingController controller, String accountId, String conversationId, String dialogId,
                           boolean updateUi) {
        this.controller = controller;
        this.accountId = accountId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.updateUi = updateUi;
    }

    @Override
    public void setResponseCallback(TaskErrorListener callback) {
        this.callback = callback;
    }
}
