package com.evdedex.infra.network.http;

/**
 * A reply with a non-2xx status; the message carries the status and the reply body.
 */
public class HttpException extends Exception {

    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
