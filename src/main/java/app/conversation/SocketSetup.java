/*
 * Listens to one brand's socket and turns its first outcome into the result of the open-socket
 * task. The first OPEN finishes the trace span as a success, tells DialogActions and then calls
 * listener.onSuccess. A CLOSED or ERROR always goes to DialogActions. If it comes before any OPEN,
 * it also fails the span and calls listener.onError. The opened flag is the only state, and
 * nothing ever resets it.
 */
package app.conversation;

import app.conversation2.TaskListener;
import app.tracing.TraceSpan;
import messaging.ConnectionError;
import messaging.ConnectionEvent;
import session.DialogActions;
import socketevents.SocketStateListener;
import sockets.SocketState;

/**
 * Watches a brand's socket. The first OPEN, CLOSED or ERROR is the outcome of the open-socket
 * task; a close after the socket was open is reported to DialogActions.
 */
public class SocketSetup implements SocketStateListener {
    private final Builder builder;
    private final DialogActions actions;
    private final String brandId;
    /**
     * Set on the first OPEN and never cleared. After that, a repeated OPEN does nothing, and a
     * close reaches only DialogActions.
     */
    private boolean opened;

    public SocketSetup(Builder builder, DialogActions actions, String brandId) {
        this.builder = builder;
        this.actions = actions;
        this.brandId = brandId;
    }

    @Override
    public void onStateChanged(SocketState state) {
        if (state == SocketState.OPEN && !opened) {
            opened = true;
            if (builder.span != null) builder.span.finishWithSuccess();
            actions.onSocketOpen(brandId);
            if (builder.listener != null) builder.listener.onSuccess();
        } else if (state == SocketState.CLOSED || state == SocketState.ERROR) {
            // Every CLOSED or ERROR is reported with this listener, whether or not the socket had
            // opened.
            actions.onSocketClosed(brandId, this);
            if (!opened) {
                if (builder.span != null) builder.span.finishWithFailure();
                if (builder.listener != null) {
                    builder.listener.onError(ConnectionEvent.OPEN_SOCKET, ConnectionError.SOCKET,
                            new Exception("Socket " + state.name()));
                }
            }
        }
    }

    /**
     * Both parts are optional, and each use checks for null, so an empty Builder gives a watcher
     * that only informs DialogActions.
     */
    public static class Builder {
        private TaskListener listener;
        private TraceSpan span;

        public Builder setListener(TaskListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTraceSpan(TraceSpan span) {
            this.span = span;
            return this;
        }
    }
}
