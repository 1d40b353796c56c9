package com.github.ajalt.reprint.core;

/** Told how one fingerprint authentication ended (stand-in, see Reprint). */
public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
