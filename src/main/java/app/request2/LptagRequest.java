/*
 * Fetches messaging settings for an account and turns them into a MessagingSettings object for the
 * callback. execute sends a GET request through HttpHandler.send, and the listener parses the
 * reply. It takes a "features" object first and otherwise a "retry" object, and each branch resets
 * the fields the other one sets. Failures are softened: transport errors other than
 * SSLPeerUnverifiedException, empty bodies and malformed JSON all end in onSuccess with freshly
 * built settings. Only an SSL peer verification failure reaches onError.
 */
package app.request2;

import android.text.TextUtils;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import app.http2.HttpHandler;
import app.tracing.TraceType;

import settings.MessagingSettings;

import core.Callback2;
import core.Command;

public class LptagRequest implements Command
{
    private String accountId, domain;
    private Callback2<MessagingSettings, Exception> callback;
    private List<String> headers;

    public LptagRequest(String lpConfigDomain, String accountId, List<String> headers, Callback2<MessagingSettings, Exception> callback) {
        this.callback = callback;
        this.accountId = accountId;
        this.domain = lpConfigDomain;
        this.headers = headers;
    }

    private void applyFeatures(MessagingSettings settings, JSONObject jsonObject) {

        // optBoolean gives false when "Messaging.Auto_Messages" is missing or not boolean-like, so
        // auto messages stay off unless they are enabled explicitly.
        settings.setAutoMessages(jsonObject.optBoolean("Messaging.Auto_Messages"));

        // reset retry configuration
        settings.setTimeout(0);
        settings.setMaxRetries(0);
    }

    /**
     * apply retry structure to the settings.
     * @param settings messaging settings
     * @param retry JSONObject received from Lptag
     **/
    private void applyRetry(MessagingSettings settings, JSONObject retry) {
        // Each value falls back to 0 when it is missing or not numeric. For example, {"timeout":5}
        // gives timeout 5 and maxRetries 0.
        settings.setTimeout(retry.optInt("timeout", 0));
        settings.setMaxRetries(retry.optInt("maxRetries", 0));

        // reset autoMessage parameter
        settings.setAutoMessages(false);
    }

    @Override
    public void execute() {
        // domain becomes the host and accountId a path segment, while the v and scp query values
        // are fixed.
        final String url = String.format("https://%1$s/lptag/api/account/%2$s/configuration/applications/taglets/?v=2.0&scp=mb", domain, accountId);
        HttpRequest request = new GetRequest(url, TraceType.LP_TAG_REQ);
        request.setTimeout(30000);
        request.setTags(headers);
        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                Logger.INSTANCE.warnError("LptagRequest", "LPTag failed! Received error. AutoMessage is Off. Return success", error);

                // if this is an SSL error, return failure
                if (error instanceof SSLPeerUnverifiedException) {
                    callback.onError(error);
                }
                else {
                    // any other error is ignored and reported as a success
                    callback.onSuccess(new MessagingSettings());
                }
            }

            @Override
            public void onSuccess(String lptagString) {
                Logger.INSTANCE.debug("LptagRequest", "onSuccess: received response: "+lptagString);

                // Built before parsing, so the empty-body path and the parse-failure path both
                // return it untouched.
                MessagingSettings settings = new MessagingSettings();
                if (!TextUtils.isEmpty(lptagString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(lptagString);

                        // Check if we got a 'features' field or a 'retry'
                        JSONObject features = jsonObject.optJSONObject("features");

                        // A reply with neither "features" nor "retry" still succeeds, with default
                        // settings.
                        if (features == null) {
                            JSONObject retry = jsonObject.optJSONObject("retry");
                            if (retry != null) {
                                Logger.INSTANCE.debug("LptagRequest", "onSuccess: Received Retry json. Parse and return");
                                applyRetry(settings, retry);
                            }

                            callback.onSuccess(settings);
                        }
                        else {
                            Logger.INSTANCE.debug("LptagRequest", "onSuccess: Received Features json. Parse and return");
                            applyFeatures(settings, features);
                            callback.onSuccess(settings);
                        }
                    } catch (JSONException e) {
                        Logger.INSTANCE.warnError("LptagRequest", "Error parsing LPTag data. AutoMessage is Off. Return success", e);
                        // Only the JSONObject constructor can throw here, because the opt lookups
                        // do not, so settings is still as constructed.
                        callback.onSuccess(settings);
                    }
                }
                else {
                    Logger.INSTANCE.warn("LptagRequest", "LPTag failed! lptagString is empty. AutoMessage is Off. Return success");
                    callback.onSuccess(settings);
                }
            }
        });

        HttpHandler.send(request);
    }
}
