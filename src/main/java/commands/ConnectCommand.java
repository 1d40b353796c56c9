/*
 * Sends the request that connects the consumer to the active dialog. execute refuses when
 * DialogManager has no config; otherwise it queues this request with TaskScheduler, which builds
 * the body from the current config. Answers and errors go through onResponse or onError to the
 * optional AuthCallback.
 */
package commands;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConfigRecord;
import app.conversation.DialogManager;
import app.messaging2.BaseRequest;
import callback.AuthCallback;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "ConnectDialog": body {dialogId, conversationId} of the active dialog. It asks the server to
 * join the consumer to that dialog; the answer body goes to the callback.
 */
public class ConnectCommand extends BaseRequest implements Command {
    private final DialogManager dialogs;
    private final AuthCallback callback;

    public ConnectCommand(DialogManager dialogs, String socketUrl, AuthCallback callback) {
        this.dialogs = dialogs;
        this.socketUrl = socketUrl;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Checked here because populateBody reads the same config and would throw on null; the
        // error goes to the callback and nothing is queued.
        if (dialogs.getConfig() == null) {
            onError(new IllegalStateException("No active dialog"));
            return;
        }
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "ConnectDialog";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        // Read again when the body is built rather than kept from execute.
        ConfigRecord dialog = dialogs.getConfig();
        body.put("dialogId", dialog.getDialogId());
        body.put("conversationId", dialog.getConversationId());
        obj.put("body", body);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        if (callback == null) {
            return;
        }
        if (code / 100 == 2) {
            // optJSONObject gives null when the answer has no object body.
            callback.onSuccess(response.optJSONObject("body"));
        } else {
            // A non-2xx code reaches the callback as an Exception whose message is the code, such
            // as "403".
            callback.onError(new Exception(String.valueOf(code)));
        }
    }

    @Override
    public void onError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
