/*
 * Connection stages and steps reported alongside event details through AppSettings.logEvent.
 */
package messaging;

public enum ConnectionEvent {
    CSDS,
    IDP,
    ACCDN_CONNECTORS,
    @Deprecated
    VERSION,
    OPEN_SOCKET,
    @Deprecated
    INVALID_CERTIFICATE,
    CLOSING_SOCKET
}
