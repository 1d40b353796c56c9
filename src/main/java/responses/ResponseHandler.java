package responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with TaskScheduler; gives the Response for an incoming message type.
 */
public abstract class ResponseHandler {

    protected abstract Response createResponse(String type);

    /**
     * Returns false when this handler has no Response for the type.
     */
    public boolean dispatch(String type, JSONObject message) throws JSONException {
        Response response = createResponse(type);
        if (response == null) {
            return false;
        }
        response.handle(message);
        return true;
    }
}
