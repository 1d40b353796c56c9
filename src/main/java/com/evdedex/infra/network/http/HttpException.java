package com.evdedex.infra.network.http;

/**
 * An HTTP answer outside 2xx; the message carries the body.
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
