package app.messaging2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the JSON payload of a consumer message, for the REST path (RequestBase.buildPayload).
 */
public interface MessageCustomizer {
    JSONObject toPayload() throws JSONException;
}
