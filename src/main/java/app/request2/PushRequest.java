/*
 * Registers or unregisters a device with a pusher service by POSTing a JSON payload, and reports
 * plain success or failure through an optional callback. Callers set the callback with setCallback
 * before calling execute. execute builds the payload with the overridable createPayload, picks the
 * trace type from the register flag and sends the request through HttpHandler.send. The listener
 * delegates to handleError and handleResponse, which subclasses override to change how results are
 * handled. A response counts as success only when its JSON has a non-empty "pnToken".
 */
package app.request2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import body.JsonObjectBody;

import http.PostRequest;

import app.http2.HttpHandler;
import app.tracing.TraceType;

import core.Callback2;
import core.Command;

public class PushRequest implements Command {
    /**
     * Null until setCallback is called; every result path checks it, so an unset callback drops
     * the outcome.
     */
    protected Callback2<Void, Exception> callback;
    private String pusherUrl,  pnToken, jwt;
    /**
     * Sent as "deviceId" in every payload built here; no constructor or setter changes it.
     */
    private String deviceId = "12345678";
    /**
     * Package-private, so UnregisterPushRequest in the same package reads these fields to build
     * its own payload.
     */
    String lpid, appId, platform, authType;
    private List<String> headers;
    /**
     * Only chooses the trace type; the URL and the payload built here are the same either way.
     */
    private boolean register;

    public PushRequest(String pusherUrl, String lpid, String appId, String pnToken, String jwt, String platform, String authenticationType, List<String> headers, boolean register) {
        this.pusherUrl = pusherUrl;
        this.pnToken = pnToken;
        this.lpid = lpid;
        this.appId = appId;
        this.jwt = jwt;
        this.platform = platform;
        this.authType = authenticationType;
        this.headers = headers;
        this.register = register;
    }

    @NonNull
    protected JSONObject createPayload() {
        JSONObject pusherRequest = new JSONObject();
        //register returns pnToken
        try {
            pusherRequest.put("appId", appId);
            pusherRequest.put("lpid", lpid);
            pusherRequest.put("platform", platform);
            pusherRequest.put("pnToken", pnToken);
            pusherRequest.put("deviceId", deviceId);
            pusherRequest.put("jwt", jwt);
            pusherRequest.put("authType", authType);

            pusherRequest.put("outboundMessagingSupport", true);
            pusherRequest.put("outboundMessagingRichContent", true);

        } catch (JSONException e) {
            // ignore
        }

        return pusherRequest;
    }

    /**
     * A non-null error becomes the cause of the new exception, and a null error still gives a
     * failure, just without a cause.
     */
    public void handleError(Exception error) {
        if (error != null) {
            Logger.INSTANCE.error("PushRequest", "onError ", error);
            if (callback != null) {
                callback.onError(new Exception("Failed to register to pusher. response message = ", error));
            }

        }
        else {
            if (callback != null) {
                callback.onError(new Exception("Failed to register to pusher."));
            }
        }
    }

    /**
     * Outcomes: {"pnToken":"abc"} gives onSuccess(null); {"message":"denied"} gives onError with
     * "denied"; {} gives onError quoting the body; non-JSON text gives onError whose message is
     * the raw body; an empty body gives "Empty response!".
     */
    public void handleResponse(String serverResponse) {
        if (!TextUtils.isEmpty(serverResponse)) {
            try {
                JSONObject serverResponseObject = new JSONObject(serverResponse);
                String pnToken = serverResponseObject.optString("pnToken");

                if (!TextUtils.isEmpty(pnToken)) {
                    Logger.INSTANCE.debug("PushRequest", "onSuccess " + serverResponse);
                    // Success
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                else {
                    String errorMessage = serverResponseObject.optString("message");
                    if (!TextUtils.isEmpty(errorMessage)) {
                        handleError(new Exception(errorMessage));
                    } else {
                        handleError(new Exception("Empty register pusher response " + serverResponse));
                    }
                }
            } catch (JSONException e) {
                handleError( new Exception(serverResponse));
            }
        }
        else {
            handleError(new Exception("Empty response!"));
        }
    }

    /**
     * Returns this, so it can be chained onto the constructor before execute.
     */
    public PushRequest setCallback(Callback2<Void, Exception> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void execute() {
        final JSONObject pusherJson = createPayload();
        TraceType traceType = register ? TraceType.PUSHER_REGISTER_REQ : TraceType.PUSHER_UNREGISTER_REQ;
        PostRequest request = new PostRequest(pusherUrl, traceType);

        JsonObjectBody body = new JsonObjectBody(pusherJson);
        // The body wraps the same JSONObject that is masked and logged below.
        request.setResult(body);
        request.setTags(headers);

        Logger.INSTANCE.i("PushRequest", "Pusher url " + pusherUrl);
        // the payload carries the jwt, so it is masked before logging
        Logger.INSTANCE.debug("PushRequest", "pusherJson " + Logger.INSTANCE.mask(pusherJson.toString()));
        Logger.INSTANCE.debug("PushRequest", "pusherJson body " + Logger.INSTANCE.mask(body.toString()));

        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                handleError(error);
            }

            @Override
            public void onSuccess(String response) {
                handleResponse(response);
            }
        });

        HttpHandler.send(request);
    }
}
