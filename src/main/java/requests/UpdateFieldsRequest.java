/*
 * Socket request that updates conversation fields. Each field is serialised with its own toJson
 * into the conversationField array. send only records the callback. onResponse then reports the
 * answer body as a string on 2xx, or an error with the server's message otherwise.
 */
package requests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import core.Callback2;
import conversation.ConversationField;

/**
 * "UpdateConversationField": body {conversationId, conversationField:[{field, type, userId,
 * role}]}. An error answer's body "message" becomes the error text.
 */
public class UpdateFieldsRequest extends BaseRequest {
    private final String conversationId;
    private final ArrayList<ConversationField> fields;
    private Callback2<String, Throwable> callback;

    public UpdateFieldsRequest(String socketUrl, String conversationId, ArrayList<ConversationField> fields) {
        this.socketUrl = socketUrl;
        this.conversationId = conversationId;
        this.fields = fields;
    }

    /**
     * Nothing is written to a socket here. Without this call, callback stays null and every answer
     * is dropped.
     */
    public void send(Callback2<String, Throwable> callback) {
        this.callback = callback;
    }

    @Override
    public String getEventName() {
        return "UpdateConversationField";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        JSONArray list = new JSONArray();
        // Fields keep their list order, and an empty list sends an empty array.
        for (ConversationField field : fields) {
            list.put(field.toJson());
        }
        body.put("conversationId", conversationId);
        body.put("conversationField", list);
        obj.put("body", body);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        if (callback == null) {
            return;
        }
        // optJSONObject returns null when "body" is missing or is not an object.
        JSONObject answer = response.optJSONObject("body");
        if (code / 100 == 2) {
            // On success, the callback gets the body's JSON text, or null when there is no body.
            callback.onSuccess(answer == null ? null : answer.toString());
        } else {
            // For example, code 400 with body {"message":"bad field"} gives "...response: bad
            // field". Code 400 with no body, or with a body lacking "message", gives "...response:
            // 400".
            callback.onError(new Exception("Failed to update conversation field, response: "
                    + (answer == null ? code : answer.optString("message", String.valueOf(code)))));
        }
    }

    @Override
    public void onError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
