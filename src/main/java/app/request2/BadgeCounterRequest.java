/*
 * Fetches an unread-message count with a GET request to the given URL, authorized by a bearer
 * token, and passes the outcome to the caller's callback. execute builds the request, attaches a
 * listener and hands it to HttpHandler.send, and the listener then routes each result. A non-empty
 * body goes to onSuccess as the raw string; an empty body or a failure goes to onError. Failures
 * whose message contains a specific 404 fragment still reach the callback, but they are not logged
 * as errors.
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

public class BadgeCounterRequest implements Command
{
    private String url;
    private String token;
    /**
     * May be null; every result path checks it first, so a null callback just drops the outcome.
     */
    private Callback2<String, Exception> callback;
    private List<String> headers;

    public BadgeCounterRequest(String url, String pusherToken, List<String> headers, Callback2<String, Exception> callback) {

        this.url = url;
        this.token = pusherToken;
        this.callback = callback;
        this.headers = headers;
    }

    /**
     * Returns true for a null message or for any message without the fragment below, so only a
     * message containing "statusCode":404,"internalCode":23 returns false.
     */
    private boolean shouldReportError(String errorMessage) {
        final String NOT_FOUND_404_ERROR = "\"statusCode\":404,\"internalCode\":23";
        return errorMessage == null || !errorMessage.contains(NOT_FOUND_404_ERROR);
    }

    @Override
    public void execute() {
        HttpRequest request = new GetRequest(url, TraceType.PUSHER_UNREAD_MSG_COUNT_REQ);
        request.setTimeout(30000);
        request.addHeader("authorization", "bearer "+token);
        request.setTags(headers);
        Logger.INSTANCE.i("BadgeCounterRequest", "Pusher url "+url);

        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                // A null error still counts as a failure for the caller, who gets a generic
                // exception instead.
                if (error != null) {
                    if (shouldReportError(error.getMessage())) {
                        Logger.INSTANCE.e("BadgeCounterRequest", ErrorCode.ERR_0000004B, "onError ", error );
                    }
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new Exception("Error: request failed"));
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                // An empty or null body is reported as a failure rather than passed on as an empty
                // count.
                if (!TextUtils.isEmpty(response)){
                    Logger.INSTANCE.i("BadgeCounterRequest", "onSuccess " + Logger.INSTANCE.mask(response));
                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(new Exception("Error: empty response from the server"));
                    }
                }
            }

        });

        HttpHandler.send(request);
    }
}
