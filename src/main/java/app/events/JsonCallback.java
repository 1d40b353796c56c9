/*
 * Abstract receiver with hooks for a JSON object, an array at a path, an event value with
 * arguments, and a batch.
 */
package app.events;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonCallback {
    public abstract void onMessage(final JSONObject message);
    
    public abstract void onArray(final String path, final JSONArray array);

    public abstract void onEvent(final String path, final String value, final JSONArray args);

    public abstract void onBatch(final String path, final JSONArray array);

}
