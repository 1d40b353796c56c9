package com.evdedex.messaging.exception;

/**
 * A file could not be prepared for sharing (loaded, resized or saved).
 */
public class FileSharingException extends Exception {
    public FileSharingException(String message) {
        super(message);
    }
}
