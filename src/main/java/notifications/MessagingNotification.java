package notifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConfigRecord;
import app.messaging3.MessageEvent;
import app.messaging3.MessagingEventNotification;
import core.Callback2;
import logging.Logger;
import messaging.MessagingController;
import responses.Response;

/**
 * Handles ms.MessagingEventNotification: the dialog events go to the dialog manager per dialog,
 * and the dialog's pending subscription is marked as answered.
 */
public class MessagingNotification implements Response {
    private final MessagingController controller;

    public MessagingNotification(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void handle(JSONObject message) throws JSONException {
        Map<String, ArrayList<MessageEvent>> byDialog = new LinkedHashMap<>();
        for (MessageEvent event : new MessagingEventNotification(message).getResponse()) {
            byDialog.computeIfAbsent(event.dialogId, k -> new ArrayList<>()).add(event);
        }
        for (Map.Entry<String, ArrayList<MessageEvent>> entry : byDialog.entrySet()) {
            String dialogId = entry.getKey();
            controller.dialogManager.onMessagesQueried(dialogId, entry.getValue(), false, false,
                    new Callback2<ConfigRecord, Exception>() {
                        @Override
                        public void onSuccess(ConfigRecord dialog) {
                            controller.getUiState().consumeEvent(dialogId);
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.INSTANCE.warn("MessagingNotification", "Failed to store events of " + dialogId + ": " + e);
                        }
                    });
        }
    }
}
