package callback;

import org.json.JSONObject;

/**
 * Told how a ConnectCommand went: the server's answer body, or why it failed.
 */
public interface AuthCallback {
    void onSuccess(JSONObject response);

    void onError(Exception e);
}
