/*
 * Sends the TtrType for a brand's current conversation over the socket. execute queues it with
 * TaskScheduler only when ConversationRepository has a conversation for the brand, and
 * populateBody reads that conversation again when the body is built.
 */
package commands;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.Conversation;
import app.conversation.ConversationRepository;
import app.messaging2.BaseRequest;
import app.model.TtrType;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "UpdateConversationTtr": body {conversationId, ttrType} for the brand's current conversation.
 */
public class SendEventCommand extends BaseRequest implements Command {
    private final ConversationRepository conversations;
    private final String brandId;
    private final TtrType ttrType;

    public SendEventCommand(ConversationRepository conversations, String brandId, String socketUrl, TtrType ttrType) {
        this.conversations = conversations;
        this.brandId = brandId;
        this.socketUrl = socketUrl;
        this.ttrType = ttrType;
    }

    @Override
    public void execute() {
        // With no current conversation nothing is sent and no error is reported.
        Conversation conversation = conversations.getConversation(brandId);
        if (conversation != null) {
            TaskScheduler.getInstance().send(this);
        }
    }

    @Override
    public String getEventName() {
        return "UpdateConversationTtr";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("conversationId", conversations.getConversation(brandId).getId());
        // The enum constant's name is sent as the value.
        body.put("ttrType", ttrType.name());
        obj.put("body", body);
    }
}
