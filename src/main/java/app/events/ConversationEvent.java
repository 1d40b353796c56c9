package app.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;

/**
 * "SubscribeExConversations": asks the server to send this socket the consumer's conversations
 * and their changes as cqm.ExConversationChangeNotification.
 */
public class ConversationEvent extends BaseRequest {

    public ConversationEvent(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    @Override
    public String getEventName() {
        return "SubscribeExConversations";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        obj.put("body", body);
    }
}
