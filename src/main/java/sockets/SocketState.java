package sockets;

/**
 * States of one WebSocket, reported by TaskScheduler to its SocketStateListeners.
 */
public enum SocketState {
    INIT,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
    ERROR
}
