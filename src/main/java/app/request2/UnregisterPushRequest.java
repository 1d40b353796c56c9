/*
 * Turns PushRequest into an unregister call: the constructor passes a null pnToken and jwt with
 * register false, so execute traces the request as an unregister. The payload is replaced by one
 * with app, lpid and platform plus a softDelete flag. Result handling is relaxed: any non-empty
 * response body counts as success without being parsed, and an error whose message mentions "Token
 * not found" is also reported as success.
 */
package app.request2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import auth.AuthMode;

import errors.codes.ErrorCode;

import app.sdk.PusherMode;

public class UnregisterPushRequest extends PushRequest {
    /**
     * Stays null unless setAgentType is called, and null makes softDelete false.
     */
    private PusherMode agentType;

    public UnregisterPushRequest(String pusherUrl, String lpid, String appId, String platform, String authType, List<String> headers) {
        super(pusherUrl, lpid, appId, null, null, platform, authType, headers, false);
    }

    @Override
    @NonNull
    protected JSONObject createPayload() {
        JSONObject pusherRequest = new JSONObject();
        try {
            pusherRequest.put("appId", appId);
            pusherRequest.put("lpid", lpid);
            pusherRequest.put("platform", platform);
            // True only when agentType is AGENT and authType equals the name of AuthMode.AUTH; an
            // agent with any other authType sends false.
            pusherRequest.put("softDelete", agentType == PusherMode.AGENT && Objects.equals(authType, AuthMode.AUTH.name()));

        } catch (JSONException e) {
            // ignore
        }
        return pusherRequest;
    }

    @Override
    public void handleError(Exception error) {
        if (error != null) {
            Logger.INSTANCE.error("UnregisterPushRequest", "onError ", error);
            if (callback != null) {
                String message = error.getMessage();
                // Treated as success, so unregistering a token the server no longer holds does not
                // fail.
                if (message != null && message.contains("Token not found")) {
                    Logger.INSTANCE.debug("UnregisterPushRequest", "handleError: token not found on pusher. Return success");
                    callback.onSuccess(null);
                }
                else {
                    callback.onError(new Exception("Failed to unregister to pusher. response message = ", error));
                }
            }
        }
    }

    @Override
    public void handleResponse(String serverResponse) {
        if (!TextUtils.isEmpty(serverResponse)) {
            Logger.INSTANCE.debug("UnregisterPushRequest", "onSuccess " + serverResponse);
            // Success
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else {
            Logger.INSTANCE.reportError("UnregisterPushRequest", ErrorCode.ERR_0000004D, "Unregister pusher with empty response");
            if (callback != null) {
                callback.onError(new Exception("Unregister pusher with empty response"));
            }
        }
    }

    /**
     * Must be called before execute, because createPayload reads agentType when execute runs; it
     * returns this for chaining.
     */
    public UnregisterPushRequest setAgentType(PusherMode agentType) {
        this.agentType = agentType;
        return this;
    }
}
