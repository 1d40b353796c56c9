package callback;

import org.json.JSONObject;

/**
 * Handed with a connect request to whoever completes the connection's sign-in: it gets the
 * server's answer body, or the failure.
 */
public interface AuthCallback {
    void onSuccess(JSONObject body);

    void onError(Exception e);
}
