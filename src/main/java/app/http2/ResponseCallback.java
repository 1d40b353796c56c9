/*
 * Connects OkHttp's callback to the HttpRequest. A failure discards the trace span and passes the
 * IOException to handleError, and a response ends the span and passes the Response to
 * handleResponse. The span is null-checked before use, so a missing span does not stop delivery.
 */
package app.http2;

import androidx.annotation.NonNull;

import java.io.IOException;

import app.tracing.TraceSpan;

import http.HttpRequest;

import logging.Logger;

import okhttp3.Callback;
import okhttp3.Response;

class ResponseCallback implements Callback {

    final TraceSpan span;
    final HttpRequest request;

    ResponseCallback(TraceSpan span, HttpRequest request) {
        this.span = span;
        this.request = request;
    }

    @Override
    public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
        Logger.instance.logError("HttpHandler", "onFailure ", e);
        if (null != span) span.discard();
        request.handleError(e);
    }

    @Override
    public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) {
        Logger.instance.info("HttpHandler", "onResponse from URL: " + response.request().url());
        if (null != span) span.end();
        request.handleResponse(response);
    }
}
