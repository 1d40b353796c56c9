/*
 * Asks the server to close a target's current conversation over the socket. The conversation id is
 * looked up only when populateBody runs, so it reflects the repository at send time. The optional
 * callback hears how the request ended.
 */
package app.call;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConversationRepository;
import app.messaging2.BaseRequest;
import core.Callback2;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "CloseConversation": body {conversationId} of the target's current conversation. The local
 * close follows from the server's change notification.
 */
public class ResolveConversationCommand extends BaseRequest implements Command {
    private final ConversationRepository conversations;
    private final String targetId;
    private Callback2<String, Throwable> callback;

    public ResolveConversationCommand(ConversationRepository conversations, String targetId, String socketUrl) {
        this.conversations = conversations;
        this.targetId = targetId;
        this.socketUrl = socketUrl;
    }

    public void setCallback(Callback2<String, Throwable> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "CloseConversation";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("conversationId", conversations.getConversation(targetId).getId());
        obj.put("body", body);
    }

    /**
     * Any 2xx code counts as success: 204 / 100 is 2, so the callback gets "204", while 409 gives
     * 4 and an Exception whose message is "409". Without a callback the answer is dropped.
     */
    @Override
    public void onResponse(int code, JSONObject response) {
        if (callback == null) {
            return;
        }
        if (code / 100 == 2) {
            callback.onSuccess(String.valueOf(code));
        } else {
            callback.onError(new Exception(String.valueOf(code)));
        }
    }

    /**
     * Transport failures pass straight to the callback when one is set.
     */
    @Override
    public void onError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
