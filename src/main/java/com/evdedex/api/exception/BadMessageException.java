package com.evdedex.api.exception;

/** A messaging event that cannot be read; the parsers skip it. */
public class BadMessageException extends RuntimeException {
    public BadMessageException(String message) {
        super(message);
    }
}
