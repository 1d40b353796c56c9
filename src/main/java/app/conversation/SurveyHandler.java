/*
 * Sends the local broadcast that asks the UI to show a closed dialog's survey. The broadcast
 * carries the target, dialog, assigned agent and conversation ids, and the callback is always told
 * of success afterwards.
 */
package app.conversation;

import android.os.Bundle;

import app.content.LocalBroadcast;
import core.Callback2;
import messaging.MessagingController;

/**
 * Asks the UI to show the satisfaction survey of a closed dialog ("BROADCAST_CSAT_DIALOG", with
 * the dialog extras the CSAT updates carry).
 */
public class SurveyHandler {
    private final MessagingController controller;

    public SurveyHandler(MessagingController controller) {
        this.controller = controller;
    }

    public void showIfNeeded(String brandId, ConfigRecord dialog, String targetId, String agentId, boolean notify,
                             Callback2<Void, Exception> callback) {
        // Sent only when the caller asks to notify and the controller reports the dialog as
        // closed; otherwise no broadcast goes out.
        if (notify && controller.isDialogClosed(dialog.getDialogId())) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_DIALOG_TARGET_ID", targetId);
            bundle.putString("DIALOG_ID", dialog.getDialogId());
            bundle.putString("KEY_DIALOG_ASSIGNED_AGENT", agentId);
            bundle.putString("CONVERSATION_ID", dialog.getConversationId());
            LocalBroadcast.sendBroadcastWithExtras("BROADCAST_CSAT_DIALOG", bundle);
        }
        // Success is reported whether or not a broadcast was sent.
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
