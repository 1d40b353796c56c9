package chat.pusher;

import org.json.JSONException;
import org.json.JSONObject;

import app.http2.HttpHandler;
import app.tracing.TraceType;
import body.JsonObjectBody;
import core.Callback2;
import core.Command;
import http.PostRequest;
import messaging.MessagingController;
import push.PusherManager;

/**
 * Tells the pusher the consumer read a dialog (POST .../push/read {dialogId, conversationId}),
 * which clears that dialog's unread count. The callback gets the answer text.
 */
public class SendReadAcknowledgementCommand implements Command {
    protected final MessagingController controller;
    protected final String brandId;
    private final String dialogId;
    private final String conversationId;
    private final Callback2<String, Exception> callback;

    public SendReadAcknowledgementCommand(MessagingController controller, String brandId, String dialogId,
                                          String conversationId, Callback2<String, Exception> callback) {
        this.controller = controller;
        this.brandId = brandId;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.callback = callback;
    }

    protected String getPath() {
        return "/read";
    }

    protected void onDone(String response) {
        if (callback != null) callback.onSuccess(response);
    }

    @Override
    public void execute() {
        String url = PusherManager.url(controller, brandId, getPath());
        if (url == null) {
            if (callback != null) callback.onError(new IllegalStateException("No pusher host for " + brandId));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("dialogId", dialogId);
            json.put("conversationId", conversationId);
        } catch (JSONException e) {
            // keys are constant, values may be null
        }
        PostRequest request = new PostRequest(url, TraceType.PUSHER_CLEAR_BADGE_COUNT_REQ);
        request.setResult(new JsonObjectBody(json));
        request.addHeader("authorization", "bearer " + controller.accountResolver.getAuthToken(brandId));
        request.setTags(controller.accountResolver.getTags(brandId));
        request.setListener(new Callback2<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                onDone(response);
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) callback.onError(e);
            }
        });
        HttpHandler.send(request);
    }
}
