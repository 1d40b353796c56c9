package app.call;

import java.util.LinkedList;

import app.content.TaskScheduler;

import messaging.MessagingController;

import app.conversation2.CallbackTask;
import app.conversation2.CreateSessionTask;
import app.conversation2.FailPendingMessagesTask;
import app.conversation2.RefreshConversationsTask;
import app.conversation2.ResetSessionTask;
import app.conversation2.SyncConversationsTask;
import app.conversation2.UpdateConversationFieldTask;
import app.conversation2.ValidateAccountTask;

import core.Callback2;
import core.Command;
import pinning.NetworkUtils;

/**
 * Runs the session tasks one at a time. Each task's callback calls execute() again, which takes
 * the next task, until the list is empty.
 */
public class InitAmsSessionCommand implements Command {

    protected final MessagingController session;
    protected LinkedList<CallbackTask> commands = new LinkedList<CallbackTask>();
    protected Callback2<Object,Throwable> callback;
    protected String conversationId;

    public InitAmsSessionCommand(MessagingController session, String conversationId, Callback2<Object,Throwable> callback) {
        this.session = session;
        this.conversationId = conversationId;
        this.callback = callback;
        initCommands();
    }

    private void executeNext() {
        CallbackTask task = commands.removeFirst();
        task.setConversationId(conversationId);
        task.setCallback(new InitCallback(this));
        task.execute();
    }


    /**
     * Tasks run strictly in this order, because executeNext always takes from the head.
     */
    protected void initCommands() {
        commands.add(new ResetSessionTask(session));
        commands.add(new UpdateConversationFieldTask(session));
        commands.add(new CreateSessionTask(session));
        commands.add(new FailPendingMessagesTask(session));
        commands.add(new RefreshConversationsTask(session));
        commands.add(new ValidateAccountTask(session));
        commands.add(new SyncConversationsTask(session));

    }

    @Override
    public void execute() {
        // An empty list means every queued task has succeeded, so success is reported with a null
        // result.
        if (commands.size() == 0){
            callback.onSuccess(null);
            return;
        }
        // With no network nothing is scheduled and the callback is never called. The remaining
        // tasks stay queued for a later execute().
        if (NetworkUtils.isConnected()){
            TaskScheduler.schedule(() -> InitAmsSessionCommand.this.executeNext());
        }
    }

}
