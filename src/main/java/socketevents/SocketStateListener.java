/*
 * A single-method callback that is handed a SocketState.
 */
package socketevents;

import sockets.SocketState;

public interface SocketStateListener {
    void onStateChanged(SocketState state);
}
