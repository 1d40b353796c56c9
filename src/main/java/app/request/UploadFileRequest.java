/*
 * Uploads a byte array with an HTTP PUT to a URL built from a path prefix and suffix, plus
 * whatever the QueryParams object adds. The body is sent as text/plain with the given header tags.
 * The timeout is 30000 ms unless the constructor received one. The response text or error is
 * passed straight to the callback.
 */
package app.request;

import android.net.Uri;

import java.util.List;

import body.PlainBody;

import core.Callback2;
import core.Command;
import app.http2.HttpHandler;
import app.tracing.TraceType;

import chat.profile.QueryParams;

import logging.Logger;

import http.PutRequest;

public class UploadFileRequest implements Command {

    /**
     * Default used when the constructor's timeoutMs argument is null.
     */
    private int timeoutMs = 30000;
    private byte[] body;
    private String pathSuffix;
    private Callback2<Object, Throwable> callback;
    private QueryParams uriCustomizer;
    private List<String> headers;
    private String pathPrefix;


    /**
     * Uploads the given byte array to pathPrefix + pathSuffix.
     * A null timeoutMs keeps the default timeout.
     */
    public UploadFileRequest(String pathPrefix, String pathSuffix, QueryParams uriCustomizer, List<String> headers, Callback2<Object, Throwable> callback, byte[] body, Integer timeoutMs) {
        this.pathSuffix = pathSuffix;
        this.uriCustomizer = uriCustomizer;
        this.callback = callback;
        this.pathPrefix = pathPrefix;
        this.body = body;
        this.headers = headers;

        if (timeoutMs != null) {
            this.timeoutMs = timeoutMs;
        }
    }

    @Override
    public void execute() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        // Prefix and suffix are joined without a separator, so up/ plus f1 gives the path up/f1.
        builder.path(pathPrefix + pathSuffix);
        // The customizer is used without a null check. Until it runs, the builder has only a
        // scheme and a path.
        uriCustomizer.apply(builder);
        PutRequest request = new PutRequest(builder.build().toString(), TraceType.PUSHER_CLEAR_BADGE_COUNT_REQ);

        request.setResult(new PlainBody() {
            @Override
            public byte[] get() {
                return body;
            }

            @Override
            public String getContentType() {
                return "text/plain";
            }
        });

        request.setTags(headers);

        request.setTimeout(timeoutMs);

        Logger.instance.debug("UploadFileRequest", "Sending upload file to swift with timeout: " + timeoutMs);

        request.setListener(new Callback2<String, Exception>() {
            @Override
            public void onSuccess(String s) {
                // The String response reaches the callback typed as Object, and an Exception
                // arrives as a Throwable.
                callback.onSuccess(s);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });

        HttpHandler.send(request);
    }

}
