/*
 * Builds the socket request that asks for a new conversation for a brand. The constructor resolves
 * the brand's socket URL through the controller's account resolver, so the frame goes to that
 * brand's socket. setUserTime is optional; it only takes effect if it is called before
 * populateBody.
 */
package requests;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import messaging.MessagingController;

/**
 * "RequestConversation": body {brandId, firstMessageId, dialogId, userTime?}. The server answers
 * with the new conversation's change notification carrying this request's id as requestId.
 */
public class ConversationCreateRequest extends BaseRequest {
    private final String brandId;
    private final String firstMessageId;
    private final String dialogId;
    private Long userTime;

    public ConversationCreateRequest(MessagingController controller, String targetId, String brandId,
                                     String firstMessageId, String dialogId) {
        this.socketUrl = controller.accountResolver.getSocketUrl(brandId);
        this.brandId = brandId;
        this.firstMessageId = firstMessageId;
        this.dialogId = dialogId;
    }

    public void setUserTime(Long userTime) {
        this.userTime = userTime;
    }

    @Override
    public String getEventName() {
        return "RequestConversation";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        // body is the inherited JSON object. The fields are put into it, and then it is placed
        // under "body" in the frame.
        body.put("brandId", brandId);
        body.put("firstMessageId", firstMessageId);
        body.put("dialogId", dialogId);
        // An unset userTime leaves the key out entirely instead of sending null.
        if (userTime != null) {
            body.put("userTime", userTime.longValue());
        }
        obj.put("body", body);
    }
}
