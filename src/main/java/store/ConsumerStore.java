/*
 * Persists one consumer record per brand id in a private preferences file, as JSON passed through
 * the engine's text codec. saveConsumer writes the JSON through the codec's decode call, and load
 * reads it back through encode before parsing. loadConsumer and loadAuthMode both build on load,
 * and a missing or unparsable record reads as null.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthMode;
import auth.AuthParams;
import core.AppContext;
import model.Consumer;

/**
 * Keeps each brand's signed-in consumer (id, token, auth mode) in preferences, the whole record
 * encoded with the engine's text codec.
 */
public class ConsumerStore {
    private static ConsumerStore instance;
    private final SharedPreferences prefs;

    private ConsumerStore(Context context) {
        prefs = context.getSharedPreferences("consumer_store", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context fixes the store, held as the application context when one exists;
     * contexts passed on later calls are ignored.
     */
    public static synchronized ConsumerStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConsumerStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private JSONObject load(String brandId) {
        String stored = prefs.getString(brandId, null);
        if (stored == null) {
            return null;
        }
        try {
            // A record that fails to parse is treated as absent rather than raised to the caller.
            return new JSONObject(AppContext.instance.getTextCodec().encode(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    public Consumer loadConsumer(String brandId) {
        JSONObject json = load(brandId);
        if (json == null) {
            return null;
        }
        // A record without authMode reads as UN_AUTH; a stored name that matches no AuthMode
        // constant makes valueOf throw.
        AuthParams params = new AuthParams(AuthMode.valueOf(json.optString("authMode", AuthMode.UN_AUTH.name())));
        params.setBrandId(brandId);
        // A missing id or token comes back from optString as an empty string.
        return new Consumer(json.optString("id"), json.optString("token"), params);
    }

    public AuthMode loadAuthMode(String brandId) {
        JSONObject json = load(brandId);
        return json == null ? null : AuthMode.valueOf(json.optString("authMode", AuthMode.UN_AUTH.name()));
    }

    /**
     * A null consumer removes the brand's record.
     */
    public void saveConsumer(String brandId, Consumer consumer) {
        if (consumer == null) {
            prefs.edit().remove(brandId).apply();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", consumer.getId());
            json.put("token", consumer.getToken());
            AuthParams params = consumer.getAuthParams();
            json.put("authMode", (params == null ? AuthMode.UN_AUTH : params.getAuthMode()).name());
        } catch (JSONException e) {
            // On a JSON failure nothing is written, so the brand keeps its previous record.
            return;
        }
        prefs.edit().putString(brandId, AppContext.instance.getTextCodec().decode(json.toString())).apply();
    }

    public void clear() {
        // Removes every brand's record at once.
        prefs.edit().clear().apply();
    }
}
