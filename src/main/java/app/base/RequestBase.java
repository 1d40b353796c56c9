package app.base;

import org.json.JSONException;

import app.messaging2.MessageCustomizer;
import logging.Logger;

/**
 * Base of REST requests that carry a message: the body is the customizer's JSON payload.
 */
public class RequestBase {

    protected String buildPayload(MessageCustomizer customizer) {
        try {
            return customizer.toPayload().toString();
        } catch (JSONException e) {
            Logger.INSTANCE.warn("RequestBase", "Failed to build the payload", e);
            return "{}";
        }
    }
}
