/*
 * Builds one GET for the account's connector configuration on the given domain and hands it to
 * HttpHandler. The caller's callback is set directly as the listener, and the header list goes in
 * as the request's tags.
 */
package app.request2;

import java.util.List;

import app.http2.HttpHandler;
import app.tracing.TraceType;
import core.Callback2;
import core.Command;
import http.GetRequest;
import http.HttpRequest;

/**
 * Fetches the account's auth connectors from AC-CDN; the callback gets the raw JSON array text.
 */
public class AccdnConnectorsRequest implements Command {
    private final String domain;
    private final String accountId;
    private final List<String> headers;
    private final Callback2<String, Exception> callback;

    public AccdnConnectorsRequest(String domain, String accountId, List<String> headers, Callback2<String, Exception> callback) {
        this.domain = domain;
        this.accountId = accountId;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * Each call builds and sends a new request.
     */
    @Override
    public void execute() {
        // For account 123 the path is /api/account/123/configuration/le-connectors/all-connectors.
        String url = String.format("https://%s/api/account/%s/configuration/le-connectors/all-connectors", domain, accountId);
        HttpRequest request = new GetRequest(url, TraceType.ACCDN_SETTINGS_REQ);
        request.setTimeout(30000);
        request.setTags(headers);
        request.setListener(callback);
        HttpHandler.send(request);
    }
}
