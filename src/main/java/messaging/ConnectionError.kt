package messaging

/**
 * Different reasons a connection request might fail.
 */
internal enum class ConnectionError {
    /**
     * Reordering these constants changes their ordinals, so new reasons belong at the end.
     */
    IDP,
    CSDS,
    INVALID_CERTIFICATE,
    SOCKET,
    TIMEOUT,
    INVALID_SDK_VERSION,
    UNKNOWN,
    STEP_UP_FAILURE
}
