/*
 * Queues a "ReadReceipt" event that carries a message id, a numeric dialog id and a state through
 * the shared TaskScheduler; no response handling is defined here.
 */
package app.call;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "ReadReceipt": body {messageId, dialogId, state}.
 */
public class StartConversationCommand extends BaseRequest implements Command {
    private final String messageId;
    private final int dialogId;
    private final int state;

    public StartConversationCommand(String socketUrl, String messageId, int dialogId, int state) {
        this.socketUrl = socketUrl;
        this.messageId = messageId;
        this.dialogId = dialogId;
        this.state = state;
    }

    @Override
    public void execute() {
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "ReadReceipt";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("messageId", messageId);
        // dialogId and state go out as JSON numbers, not strings, since both fields are ints.
        body.put("dialogId", dialogId);
        body.put("state", state);
        obj.put("body", body);
    }
}
