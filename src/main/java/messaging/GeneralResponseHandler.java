/*
 * Maps an incoming message type key to the Response object that handles it, for the two general
 * notification types. A conversation-change key yields a ConversationChangeNotification, and the
 * MessagingEventNotification type name yields that notification. Both are built around the shared
 * MessagingController. Any other key is logged as an error and produces no response.
 */
package messaging;

import errors.codes.ErrorCode;
import logging.Logger;
import notifications.ConversationChangeNotification;
import app.messaging3.MessagingEventNotification;
import responses.Response;
import responses.ResponseHandler;

public class GeneralResponseHandler extends ResponseHandler {

    private final MessagingController flowService;

    GeneralResponseHandler(MessagingController flowService) {
        this.flowService = flowService;
    }

    /**
     * The first key is compared with the constant as receiver, while the second comparison calls
     * equals on key itself.
     */
    @Override
    protected Response createResponse(String key) {
        Response response = null;
        if ("cqm.ExConversationChangeNotification".equals(key)) {
            Logger.INSTANCE.info("FLOW_RESPONSES_GeneralMessagingResponseHandler", "Creating general response - ExConversationChangeNotification - for message type :" + key);
            response = ConversationChangeNotification.create(flowService);
        } else if (key.equals(MessagingEventNotification.Companion.getTypeName())) {
            Logger.INSTANCE.info("FLOW_RESPONSES_GeneralMessagingResponseHandler", "Creating general response - MessagingEventNotification - for message type :" + key);
            response = MessagingEventNotification.Companion.createNotification(flowService);
        }else {
            Logger.INSTANCE.error("FLOW_RESPONSES_GeneralMessagingResponseHandler", ErrorCode.ERR_000000BC,"Couldn't find general response for message type :" + key);
        }
        // Null when neither type matched, after the error has been logged; callers of this factory
        // method must allow for that.
        return response;
    }
}
