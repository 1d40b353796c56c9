package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConfigRecord;
import app.messaging2.BaseRequest;
import app.messaging2.MessageCustomizer;
import chat.profile.JsonArrayHolder;
import messaging.MessagingController;

/**
 * Publishes one consumer text message: "PublishEvent" with body {dialogId, conversationId,
 * eventId, event:{type:"ContentEvent", contentType ("text/plain" unless set), message}, metadata?}. A dialog
 * that is not open yet keeps it in its pending list until it opens.
 */
public class MessageItem extends BaseRequest implements MessageCustomizer {
    private final MessagingController controller;
    private final String eventId;
    private final String dialogId;
    private String message;
    private String contentType = "text/plain";
    private JsonArrayHolder metadata;

    public MessageItem(MessagingController controller, String eventId, String targetId, String brandId,
                       String dialogId, String ownerId) {
        this.socketUrl = controller.accountResolver.getSocketUrl(brandId);
        this.controller = controller;
        this.eventId = eventId;
        this.dialogId = dialogId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setMetadata(JsonArrayHolder metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getEventName() {
        return "PublishEvent";
    }

    @Override
    public JSONObject toPayload() throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", "ContentEvent");
        event.put("contentType", contentType);
        event.put("message", message);
        // A message held while its dialog waited for the server goes out under the dialog's
        // server ids.
        ConfigRecord dialog = controller.dialogManager.loadConfig(dialogId);
        if (dialog == null || "TEMP_DIALOG".equals(dialogId)) {
            dialog = controller.dialogManager.getConfig();
        }
        JSONObject payload = new JSONObject();
        payload.put("dialogId", dialog == null ? dialogId : dialog.getDialogId());
        payload.put("conversationId", dialog == null ? null : dialog.getConversationId());
        payload.put("eventId", eventId);
        payload.put("event", event);
        if (metadata != null && metadata.getArray() != null) {
            payload.put("metadata", metadata.getArray());
        }
        return payload;
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body = toPayload();
        obj.put("body", body);
    }
}
