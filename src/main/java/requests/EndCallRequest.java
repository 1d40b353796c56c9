/*
 * Socket request that ends a call in a dialog and reports the outcome to an optional callback.
 * onResponse turns the answer code into success or error, and onError passes transport errors
 * straight through. With a null callback, both are ignored.
 */
package requests;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import core.Callback2;

/**
 * "EndCall": body {dialogId, conversationId, payload}; the callback gets the answer code.
 */
public class EndCallRequest extends BaseRequest {
    private final String dialogId;
    private final String conversationId;
    private final JSONObject payload;
    private final Callback2<Integer, Exception> callback;

    public EndCallRequest(String socketUrl, String dialogId, String conversationId, JSONObject payload,
                          Callback2<Integer, Exception> callback) {
        this.socketUrl = socketUrl;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public String getEventName() {
        return "EndCall";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("dialogId", dialogId);
        body.put("conversationId", conversationId);
        // payload is put as the JSONObject given. With org.json, a null value removes the key, so
        // a null payload sends no "payload".
        body.put("payload", payload);
        obj.put("body", body);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        if (callback == null) {
            return;
        }
        // Integer division keeps only 200–299 as success: 204/100 is 2. A 404 gives onError with
        // the message "404". A code below 100, such as 0, also counts as an error.
        if (code / 100 == 2) {
            callback.onSuccess(code);
        } else {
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
