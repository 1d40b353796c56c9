/*
 * Downloads account property settings for one account from the given domain and passes the raw
 * response text to the callback. execute formats the URL, sends a GET request through
 * HttpHandler.send and lets the listener route the result. A non-empty body reaches onSuccess
 * unchanged. An empty body is reported with an error code and turned into onError, and transport
 * errors are logged and forwarded.
 */
package app.request2;

import android.text.TextUtils;

import java.util.List;

import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import app.http2.HttpHandler;
import app.tracing.TraceType;

import errors.codes.ErrorCode;

import core.Callback2;
import core.Command;

public class SiteSettingsRequest implements Command
{
    private String accountId, domain;
    /**
     * Called on every path without a null check, so it must be non-null.
     */
    private Callback2<String, Exception> callback;
    private List<String> headers;

    public SiteSettingsRequest(String lpConfigDomain, String accountId, List<String> headers, Callback2<String, Exception> callback) {
        this.domain = lpConfigDomain;
        this.callback = callback;
        this.accountId = accountId;
        this.headers = headers;
    }

    @Override
    public void execute() {
        // domain is used as the host and accountId as a path segment, and String.format inserts
        // both without encoding.
        final String url = String.format("https://%s/api/account/%s/configuration/setting/accountproperties", domain, accountId);
        HttpRequest request = new GetRequest(url, TraceType.ACCDN_SETTINGS_REQ);
        request.setTimeout(30000);
        request.setTags(headers);
        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                Logger.INSTANCE.error("SiteSettingsRequest", "Exception: ", error);
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    Logger.INSTANCE.debug("SiteSettingsRequest", "siteSettingsRequest - onCompleted "+ result);
                    callback.onSuccess(result);
                }
                else {
                    Logger.INSTANCE.reportError("SiteSettingsRequest", ErrorCode.ERR_0000004C, "onSuccess: site settings string is empty");
                    callback.onError(new Exception("site settings string is empty"));
                }
            }
        });

        HttpHandler.send(request);
    }
}
