/*
 * Sends a close request for one dialog over the socket and reports the outcome as a status code.
 * execute queues it with TaskScheduler, which builds the message through populateBody and answers
 * through onResponse or onError. Both of these pass the outcome to the callback set with
 * setCallback.
 */
package commands;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.DialogManager;
import app.messaging2.BaseRequest;
import core.Callback2;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "CloseDialog": body {dialogId}. A failure's message is the answer code, e.g. "400".
 */
public class CloseDialogTask extends BaseRequest implements Command {
    private final DialogManager dialogs;
    private final String dialogId;
    private Callback2<Integer, Exception> callback;

    public CloseDialogTask(DialogManager dialogs, String dialogId, String socketUrl) {
        this.dialogs = dialogs;
        this.dialogId = dialogId;
        this.socketUrl = socketUrl;
    }

    /**
     * The callback is read only when the answer arrives, so it must be in place by then; with none
     * set, outcomes are dropped.
     */
    public void setCallback(Callback2<Integer, Exception> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "CloseDialog";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("dialogId", dialogId);
        obj.put("body", body);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        Callback2<Integer, Exception> cb = callback;
        if (cb == null) {
            return;
        }
        if (code / 100 == 2) {
            cb.onSuccess(code);
        } else {
            cb.onError(new Exception(String.valueOf(code)));
        }
    }

    @Override
    public void onError(Exception e) {
        Callback2<Integer, Exception> cb = callback;
        if (cb != null) {
            // A transport error is reported as code 503 with the original exception as its cause,
            // so callers see the same code-as-message form.
            cb.onError(new Exception(String.valueOf(java.net.HttpURLConnection.HTTP_UNAVAILABLE), e));
        }
    }
}
