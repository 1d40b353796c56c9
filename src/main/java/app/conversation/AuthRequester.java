package app.conversation;

import app.consumer.ConsumerManager;
import app.content.ProtocolVersion;
import app.model.TtrType;
import app.request.AgentProfileRequest;
import model.ActionItem;
import model.WelcomeMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import chat.profile.ParticipantTypes;
import core.AppContext;
import core.Callback2;
import messaging.MessagingController;

/**
 * Requests on behalf of a conversation: the consumer's sign-in again (requestAuth), agent profiles
 * (AgentProfileRequest), the time-to-respond deadline, and the offline welcome message row.
 */
public class AuthRequester {
    private final MessagingController controller;

    public AuthRequester(MessagingController controller) {
        this.controller = controller;
    }

    public void requestAuth(String brandId) {
        ConsumerManager manager = AppContext.instance.getConsumerManager();
        if (manager != null) {
            manager.authenticate(controller.accountResolver.getAuthParams(brandId), null, null, null, null, null, false, null);
        }
    }

    public void requestAgentDetails(String targetId, String[] userIds, ParticipantTypes.Role role, String dialogId,
                                    boolean fromHistory, boolean updateUi) {
        requestUserDetails(targetId, userIds, role, dialogId, fromHistory, updateUi, null);
    }

    public void requestUserDetails(String targetId, String[] userIds, ParticipantTypes.Role role, String dialogId,
                                   boolean fromHistory, boolean updateUi, Callback2<AgentInfo, Exception> callback) {
        for (String userId : userIds) {
            new AgentProfileRequest(controller, targetId, userId, dialogId, updateUi).setCallback(callback).execute();
        }
    }

    /**
     * The server-clock time the brand is due to answer: now plus the delay the agent set, else
     * plus the time-to-respond value (both in seconds). -1 when neither is set.
     */
    public long calculateTtrExpiration(String brandId, TtrType ttrType, long ttrValue, long ttrDelay) {
        long seconds = ttrDelay > 0 ? ttrDelay : ttrValue;
        if (seconds <= 0) {
            return -1;
        }
        return System.currentTimeMillis() + controller.connectionManager.getTimeOffset(brandId) + seconds * 1000;
    }

    public void setTtr(String targetId, long expiration, String brandId) {
        Conversation conversation = controller.conversationsManager.getConversationFromCache(brandId);
        if (conversation != null) {
            conversation.getRequestTracker().updateTtrLocal(targetId, expiration);
        }
    }

    /**
     * Stores the welcome message as the brand's first message of the dialog (server sequence -5,
     * event id dialogId + "-wm": the welcome row MessageManager reads), its quick replies as the
     * row's metadata, built as a structured-content quickReplies element.
     */
    public void send(String brandId, WelcomeMessage welcomeMessage, String dialogId, ChatMessage.MessageStatus status) {
        ChatMessage message = new ChatMessage("", welcomeMessage.getContent(), System.currentTimeMillis(), dialogId,
                dialogId + "-wm", ChatMessage.MessageType.BRAND, status, -5, "text/plain", ProtocolVersion.NONE);
        try {
            JSONArray replies = new JSONArray();
            for (ActionItem reply : welcomeMessage.getQuickReplies()) {
                JSONObject publish = new JSONObject().put("type", "publishText").put("text", reply.getValue());
                replies.put(new JSONObject().put("type", "button").put("title", reply.getText())
                        .put("click", new JSONObject().put("actions", new JSONArray().put(publish)).put("metadata", reply.getMetadata())));
            }
            if (replies.length() > 0) {
                message.setMetadata(new JSONObject().put("type", "quickReplies").put("replies", replies).toString());
            }
        } catch (JSONException ignored) {
            // put with a non-null name does not throw
        }
        controller.formManager.addMessageAsync(message, true).execute();
    }
}
