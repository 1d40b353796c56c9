/*
 * Builds the GenerateUploadUrl socket request and turns its answer into a RelativeUrl for the
 * callback. The socket url is resolved at construction from the account key in AppContext, so the
 * request goes to the account that was running then. A 2xx answer with a body object reaches
 * onSuccess. Any other status, an unreadable body or a send error reaches onError with a message.
 */
package network;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import core.AppContext;
import messaging.MessagingController;
import remote.RelativeUrl;
import remote.UrlCallback;

/**
 * "GenerateUploadUrl": body {uploadId, fileSize, fileType}, on the socket of the running account.
 * The answer body {relativePath, queryParams:{tempUrl, expireTime}} is where the file goes.
 */
public class UrlRequest extends BaseRequest {
    private final String uploadId;
    private final int fileSize;
    private final String fileType;
    private final UrlCallback callback;

    public UrlRequest(MessagingController controller, String uploadId, int fileSize, String fileType, UrlCallback callback) {
        this.socketUrl = controller.accountResolver.getSocketUrl(AppContext.instance.getAccountInfo().getKey());
        this.uploadId = uploadId;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.callback = callback;
    }

    @Override
    public String getEventName() {
        return "GenerateUploadUrl";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        body.put("uploadId", uploadId);
        body.put("fileSize", fileSize);
        body.put("fileType", fileType);
        obj.put("body", body);
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        // Integer division keeps only the status class: 204 gives 2 and passes, while 404 gives 4
        // and reports "404" as the error text.
        if (code / 100 != 2) {
            callback.onError(String.valueOf(code));
            return;
        }
        try {
            callback.onSuccess(new RelativeUrl(response.getJSONObject("body")));
        } catch (JSONException e) {
            // A 2xx answer without a body object reports the JSON error's message.
            callback.onError(e.getMessage());
        }
    }

    @Override
    public void onError(Exception e) {
        callback.onError(e.getMessage());
    }
}
