package com.github.ajalt.reprint.core;

/** Why a fingerprint authentication failed (stand-in, see Reprint). */
public enum AuthenticationFailureReason {
    NO_HARDWARE,
    AUTHENTICATION_FAILED,
    LOCKED_OUT
}
