/*
 * Takes one messaging-event notification and splits its events two ways. Chat-state events become
 * a typing signal for the form manager. All other events are grouped by dialogId and handed to the
 * dialog manager, one call per dialog. When a dialog's events are stored, the UI state consumes
 * that dialog's event. A store failure is only logged.
 */
package notifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConfigRecord;
import app.messaging3.MessageEvent;
import app.messaging3.MessagingEventNotification;
import chat.profile.ChatEvent;
import chat.profile.ParticipantTypes;
import core.Callback2;
import logging.Logger;
import messaging.MessagingController;
import responses.Response;

/**
 * Handles ms.MessagingEventNotification: the dialog events go to the dialog manager per dialog,
 * and the dialog's pending subscription is marked as answered. An agent's chat state is not
 * stored: the screen hears whether the agent is typing.
 */
public class MessagingNotification implements Response {
    private final MessagingController controller;

    public MessagingNotification(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void handle(JSONObject message) throws JSONException {
        // The LinkedHashMap keeps dialogs in first-seen order and keeps each dialog's events in
        // arrival order. For events A(d1), B(d2), C(d1), the calls are d1:[A,C] and then d2:[B].
        Map<String, ArrayList<MessageEvent>> byDialog = new LinkedHashMap<>();
        for (MessageEvent event : new MessagingEventNotification(message).getResponse()) {
            if (event.event != null && event.event.type == ChatEvent.Type.ChatStateEvent) {
                // A chat state with no originator metadata counts as not coming from the consumer,
                // so it still reaches the screen. Only the consumer's own chat state is skipped.
                if (event.originatorMetadata == null || event.originatorMetadata.role != ParticipantTypes.Role.CONSUMER) {
                    // Any chat state other than exactly "COMPOSING", including null, reports that
                    // the agent is not typing.
                    controller.formManager.notifyStatusChanged("COMPOSING".equals(event.event.chatState));
                }
                continue;
            }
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
