/*
 * Requests a dialog's messages from a given sequence and waits for a broadcast that reports the
 * outcome. start registers a receiver for the completed-event action suffixed with the dialog id,
 * and execute sends the subscribe request. onMessageEvent then unregisters the receiver and posts
 * success or failure to the listener through TaskRunner.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import threading.TaskRunner;

import messaging.MessagingController;
import messaging.ServiceOperation;

import app.conversation2.SubscriptionManager;
import app.conversation2.TaskErrorListener;

import logging.Logger;

import core.ReceiverRegistration;

public class QueryMessagesCommand extends BaseCommand {
    private ReceiverRegistration receiver;
    private int sequence;

    public QueryMessagesCommand(MessagingController session, String targetId, String conversationId, String dialogId, int sequence,
                                boolean updateDB) {
        super(session, targetId, conversationId, dialogId, updateDB);
        this.sequence = sequence;
    }

    /**
     * The receiver is unregistered on the first event, so each start handles one outcome; an
     * intent without the success extra counts as a failure.
     */
    private void onMessageEvent(Context context, Intent intent) {
        receiver.unregister();
        Logger.INSTANCE.debug("QueryMessagesUMSCommand", "Got Message Event notification for dialog id: " + dialogId + " conversation ID: " + conversationId + ". Sending callback finished successfully");
        if (intent.getBooleanExtra(SubscriptionManager.Companion.getSuccessKey(), false)) {
            TaskRunner.post(() -> QueryMessagesCommand.this.completeQuery());
        } else {
            TaskRunner.post(() -> failQuery(intent));
        }
    }

    private void completeQuery() {
        listener.onSuccess();
    }

    private void failQuery(Intent intent) {
        // The error extra becomes the exception message; when the extra is absent, getStringExtra
        // gives null and the exception has no message.
        String reason = intent.getStringExtra(SubscriptionManager.getErrorKey());
        Exception error = new Exception(reason);
        listener.onFailure(ServiceOperation.QUERY_MESSAGES, error);
    }

    @Override
    public void start(TaskErrorListener taskListener) {
        super.start(taskListener);
        // The receiver is built once and kept, so a repeated start registers the same action
        // again; start has to run before execute, or the completion event arrives with no receiver
        // to catch it.
        if (receiver == null) {
            ReceiverRegistration.Builder builder = new ReceiverRegistration.Builder();
            builder = builder.addAction(SubscriptionManager.Companion.getCompletedEventKey() + dialogId);
            receiver = builder.build((context, intent) -> QueryMessagesCommand.this.onMessageEvent(context, intent));
        }
        receiver.register();
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug("QueryMessagesUMSCommand", "Sending query messages from sequence " + sequence);
        controller.getUiState().subscribe(controller, targetId, conversationId, dialogId, sequence, updateDB);
    }
}
