/*
 * Downloads a configuration JSON document from a fixed path on the given domain and passes its raw
 * text to the callback. execute builds the URL and GET request, attaches a listener and hands it
 * to HttpHandler.send. A non-empty body goes to onSuccess unchanged. An empty body is reported
 * with an error code and becomes onError, and transport errors are logged and forwarded as they
 * are.
 */
package app.request2;

import android.text.TextUtils;

import java.util.List;

import http.GetRequest;
import http.HttpRequest;

import logging.Logger;

import app.http2.HttpHandler;
import app.tracing.TraceType;

import errors.codes.ErrorCode;

import core.Callback2;
import core.Command;

public class ConfigurationRequest implements Command
{
    private String domain;
    /**
     * Called on both paths without a null check, so it must be non-null before execute runs.
     */
    private Callback2<String, Exception> callback;
    private List<String> headers;

    public ConfigurationRequest(String domain, List<String> headers, Callback2<String,Exception> callback) {
        this.domain = domain;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void execute() {
        final String url = String.format("https://%s/mobile/configuration/androidConfig.json", domain);
        HttpRequest request = new GetRequest(url, TraceType.LPCDN_SETTINGS_REQ);
        request.setTimeout(30000);
        request.setTags(headers);
        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                Logger.INSTANCE.error("ConfigurationRequest", "Exception: ", error);
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    Logger.INSTANCE.debug("ConfigurationRequest", "configurationRequest - onCompleted "+ result);
                    callback.onSuccess(result);
                }
                else {
                    Logger.INSTANCE.reportError("ConfigurationRequest", ErrorCode.ERR_0000004E, "onSuccess: configuration string is empty");
                    callback.onError(new Exception("Configuration string is empty"));
                }
            }
        });

        HttpHandler.send(request);
    }
}
