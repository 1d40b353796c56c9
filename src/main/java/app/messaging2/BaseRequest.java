package app.messaging2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request sent as one JSON frame over the socket of socketUrl:
 * {"kind":"req","id":requestId,"type":getEventName(),"body":{...}}. The server answers with
 * {"kind":"resp","reqId":requestId,"code":...,"body":{...}}, handed to onResponse.
 */
public abstract class BaseRequest {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    protected JSONObject body = new JSONObject();
    protected String socketUrl;
    private final long requestId = NEXT_ID.getAndIncrement();

    public abstract String getEventName();

    public abstract void populateBody(JSONObject obj) throws JSONException;

    public long getRequestId() {
        return requestId;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public String toFrame() throws JSONException {
        JSONObject frame = new JSONObject();
        frame.put("kind", "req");
        frame.put("id", requestId);
        frame.put("type", getEventName());
        populateBody(frame);
        return frame.toString();
    }

    /**
     * The server's answer; code is 200 unless the frame says otherwise.
     */
    public void onResponse(int code, JSONObject response) {
    }

    /**
     * The request could not be sent or its socket closed before the answer.
     */
    public void onError(Exception e) {
    }
}
