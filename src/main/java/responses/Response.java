package responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one incoming socket message of the type it was created for.
 */
public interface Response {
    void handle(JSONObject message) throws JSONException;
}
