/*
 * Wraps a SubscribeMessagingEventsRequest so it can be sent as a BaseRequest on the given socket.
 * The event name and body come from the wrapped request, and the answer goes to a replaceable
 * ResponseCallback. A 2xx answer is parsed into Response2. Any other answer, or a transport error,
 * calls onError with no details.
 */
package requests;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import app.messaging2.SubscribeMessagingEventsRequest;
import scheduling.ResponseCallback;

/**
 * Subscribes the socket of socketUrl to a dialog's messaging events from a sequence on.
 */
public class SubscribeRequest extends BaseRequest {
    private final SubscribeMessagingEventsRequest request;
    /**
     * Not final: setCallback and unsubscribe change it while the request is outstanding.
     */
    private ResponseCallback<SubscribeMessagingEventsRequest.Response2> callback;

    public SubscribeRequest(String socketUrl, String conversationId, String dialogId, int fromSeq) {
        this.socketUrl = socketUrl;
        request = new SubscribeMessagingEventsRequest(conversationId, dialogId, fromSeq);
    }

    public ResponseCallback<SubscribeMessagingEventsRequest.Response2> getCallback() {
        return callback;
    }

    public void setCallback(ResponseCallback<SubscribeMessagingEventsRequest.Response2> callback) {
        this.callback = callback;
    }

    /**
     * Drops the callback so later answers are ignored.
     */
    public void unsubscribe(ResponseCallback<SubscribeMessagingEventsRequest.Response2> callback) {
        // Compared by identity, so a caller holding an older callback cannot clear one that
        // setCallback has since installed.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public String getEventName() {
        return request.getEventName();
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        request.populateBody(obj);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        // Read once into a local, so an unsubscribe between the null check and the call cannot
        // cause a null dereference. An answer that arrives during that window still reaches the
        // callback that was current when it came in.
        ResponseCallback<SubscribeMessagingEventsRequest.Response2> cb = callback;
        if (cb == null) {
            return;
        }
        // For example, code 200 parses the response into Response2, while 500 calls onError().
        if (code / 100 == 2) {
            cb.onSuccess(new SubscribeMessagingEventsRequest.Response2(response));
        } else {
            cb.onError();
        }
    }

    @Override
    public void onError(Exception e) {
        ResponseCallback<SubscribeMessagingEventsRequest.Response2> cb = callback;
        if (cb != null) {
            cb.onError();
        }
    }
}
