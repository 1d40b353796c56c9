/*
 * Sends HttpRequest objects through OkHttp on the task scheduler. send and sendDelayed only
 * schedule doSend, which converts the request with RequestFactory and fails fast through
 * handleError when offline. Otherwise doSend opens a trace span tagged with the URL and method. It
 * then enqueues the call, passing the request's tags as pinning keys and a ResponseCallback that
 * closes the span and hands the result back to the request.
 */
package app.http2;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import scheduler.TaskScheduler;
import app.network.OkHttpClientHolder;
import app.tracing.TraceManager;
import app.tracing.TraceSpan;

import body.Body;

import pinning.NetworkUtils;

import http.HttpRequest;

import logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import otlp.model.AttributeValue;
import otlp.model.OtlpAttribute;

public class HttpHandler {

    private static Runnable toRunnable(HttpRequest request) {
        return () -> doSend(request);
    }

    public static void init() {
        OkHttpClientHolder.cancelAll2();
    }

    public static void send(HttpRequest request) {
        sendDelayed(request, 0);
    }

    /**
     * The delay goes straight to TaskScheduler; send passes 0.
     */
    public static void sendDelayed(HttpRequest request, long delay) {
        TaskScheduler.schedule(toRunnable(request), delay);
    }

    private static void doSend(HttpRequest httpRequest) {
        Request request = RequestFactory.buildRequest(httpRequest);
        Logger.instance.info("HttpHandler", "URL: " + request.url().host());

        // The tags act as pinning keys and are only logged in masked form.
        String pinningInfo = httpRequest.getTags() != null && !httpRequest.getTags().isEmpty()
                ? " with Pinning Keys " + Logger.instance.mask(TextUtils.join(",", httpRequest.getTags()))
                : " with no Pinning Keys";

        Logger.instance.debug("HttpHandler", "Sending http request: " + request.url() + pinningInfo);

        // Offline requests are not traced: the span starts only after this check, so handleError
        // runs without one.
        if (!NetworkUtils.isConnected()) {
            Logger.instance.warn("HttpHandler", "No network connection.");
            httpRequest.handleError(new Exception("No network connection."));
            return;
        }

        List<OtlpAttribute> attributes = new ArrayList<>();
        attributes.add(new OtlpAttribute(app.tracing.TraceAttributeKey.URL_FULL.getValue(), new AttributeValue.StringValue(httpRequest.getUrl())));
        attributes.add(new OtlpAttribute(app.tracing.TraceAttributeKey.METHOD.getValue(), new AttributeValue.StringValue(httpRequest.getMethod().name())));
        TraceSpan span = TraceManager.instance.startSpanWithAttributes(httpRequest.getType(), attributes);

        OkHttpClientHolder.enqueueWithPins(request, httpRequest.getTags(), new ResponseCallback(span, httpRequest));
    }

    private static class RequestFactory {

        public static okhttp3.Request buildRequest(HttpRequest httpRequest) {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.url(httpRequest.getUrl());

            // Only PUT and POST get a body built from the request's content; GET and HEAD send
            // none.
            switch (httpRequest.getMethod()) {
                case PUT:
                    builder.put(buildBody(httpRequest));
                    break;
                case POST:
                    builder.post(buildBody(httpRequest));
                    break;
                case GET:
                    builder.get();
                    break;
                case HEAD:
                    builder.head();
                    break;
            }

            // Headers with a null name or null value are skipped.
            if (!httpRequest.getHeaders().isEmpty()) {
                okhttp3.Headers.Builder headerBuilder = new okhttp3.Headers.Builder();
                for (Pair<String, String> header : httpRequest.getHeaders()) {
                    Logger.instance.debug("HttpHandler", "header.first " + header.first + " header.second " + Logger.mask(header.second));
                    if (header.first != null && header.second != null) {
                        try {
                            headerBuilder.add(header.first, header.second);
                        } catch (IllegalArgumentException ex) {
                            // Only a rejection whose message contains "Unexpected char" is retried
                            // with addUnsafeNonAscii; any other IllegalArgumentException drops
                            // that header.
                            if (ex.getMessage() != null && ex.getMessage().contains("Unexpected char")) {
                                headerBuilder.addUnsafeNonAscii(header.first, header.second);
                                Logger.instance.warn("HttpHandler", ex.getMessage());
                            }
                        }
                    }
                }
                // headers() replaces every header already on the builder, which is why LP-timeout
                // is added after this call.
                builder.headers(headerBuilder.build());
            }

            // Added to each request, carrying getTimeout as a decimal string.
            builder.addHeader("LP-timeout", String.valueOf(httpRequest.getTimeout()));

            return builder.build();
        }

        @NonNull
        private static RequestBody buildBody(HttpRequest httpRequest) {
            RequestBody body;
            // JSON content must hold a String and other content a byte[]. Null content becomes an
            // empty body with no media type, because put and post need a non-null body.
            Body content = httpRequest.getResult();
            if (content != null) {
                MediaType mediaType = MediaType.parse(content.getContentType());
                if (content.isJson()) {
                    body = RequestBody.create(mediaType, (String) content.get());
                } else {
                    body = RequestBody.create(mediaType, (byte[]) content.get());
                }
            } else {
                body = RequestBody.create(null, new byte[0]);
            }

            return body;
        }
    }
}
