/*
 * Requests a form token for a message in a dialog by sending a "GenerateFormToken" event through
 * the TaskScheduler, then reports the answer to the callback given at construction.
 */
package app.call;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import core.Callback2;
import core.Command;
import forms.FormResponse;
import scheduler.TaskScheduler;

/**
 * "GenerateFormToken": body {messageId, dialogId, invitationId}. The answer body
 * {submissionId, submissionUrl} reaches the callback as a FormResponse.Payload.Data.
 */
public class SendPciTask extends BaseRequest implements Command {
    private final String messageId;
    private final String dialogId;
    private final String invitationId;
    /**
     * Set once and used without a null check; every outcome, whether success, a bad code or a
     * failure, reaches it, so callers must pass a non-null one.
     */
    private final Callback2<Object, Throwable> callback;

    public SendPciTask(String socketUrl, String messageId, String dialogId, String invitationId,
                       Callback2<Object, Throwable> callback) {
        this.socketUrl = socketUrl;
        this.messageId = messageId;
        this.dialogId = dialogId;
        this.invitationId = invitationId;
        this.callback = callback;
    }

    @Override
    public void execute() {
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "GenerateFormToken";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("messageId", messageId);
        body.put("dialogId", dialogId);
        body.put("invitationId", invitationId);
        obj.put("body", body);
    }

    /**
     * Success needs both a 2xx code and a "body" object. A 200 with a body gives a
     * FormResponse.Payload.Data built from it, while a 200 without one, or a 500, gives an
     * Exception named after the code.
     */
    @Override
    public void onResponse(int code, JSONObject response) {
        JSONObject answer = response.optJSONObject("body");
        if (code / 100 == 2 && answer != null) {
            callback.onSuccess(new FormResponse.Payload.Data(answer));
        } else {
            callback.onError(new Exception(String.valueOf(code)));
        }
    }

    @Override
    public void onError(Exception e) {
        callback.onError(e);
    }
}
