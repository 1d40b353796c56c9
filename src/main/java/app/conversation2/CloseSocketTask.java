/*
 * Closes the brand's socket and reports the outcome to the task listener. execute looks up the
 * socket URL and its current state. For a connecting, open or closing socket it registers a state
 * listener through closeSocket and then asks the scheduler to disconnect; for any other state it
 * reports success at once. The state listener removes itself on the first state other than
 * CLOSING, so listener must be set before execute runs.
 */
package app.conversation2;

import messaging.ConnectionError;
import messaging.ConnectionEvent;
import logging.Logger;
import sockets.SocketState;
import scheduler.TaskScheduler;
import socketevents.SocketStateListener;
import app.conversation.MessageListener;
import session.AccountResolver;

/**
 * This class represents Close socket task.
 */
public class CloseSocketTask extends BaseTask {
    private final AccountResolver dataStore;

    /**
     * Creates {@link CloseSocketTask} object.
     *
     * @param dataStore {@link AccountResolver}
     */
    public CloseSocketTask(AccountResolver dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Closes socket and notify success or failure.
     *
     * @param socketUrl socket URL
     */
    private void closeSocket(String socketUrl) {
        TaskScheduler.getInstance().registerListener(
                socketUrl,
                new SocketStateListener() {
                    @SuppressWarnings("AlibabaSwitchStatement")
                    @Override
                    public void onStateChanged(SocketState state) {
                        Logger.INSTANCE.info("CloseConnectionTask", "new socket state:" + state.name());
                        // CLOSING is an in-between state, so the listener stays registered and
                        // waits for the next change.
                        switch (state) {
                            case CLOSING:
                                break;
                            // Both CLOSED and ERROR count as a finished close and report success.
                            case CLOSED:
                            case ERROR:
                                TaskScheduler.getInstance().unregisterListener(socketUrl, this);
                                MessageListener.onCloseSocketFinished();
                                listener.onSuccess();
                                break;
                            // Any other state, such as OPEN again, is reported as a socket error
                            // that carries the state name.
                            default:
                                TaskScheduler.getInstance().unregisterListener(socketUrl, this);
                                listener.onError(ConnectionEvent.CLOSING_SOCKET, ConnectionError.SOCKET,
                                        new Exception("Failed to close socket. Current status: " + state.name()));

                        }

                    }
                });
    }

    /**
     * Executes Close Socket task.
     */
    @Override
    public void execute() {
        Logger logger = Logger.INSTANCE;
        logger.debug("CloseConnectionTask", "Running close socket task...");
        MessageListener.onCloseSocketStarted();
        String socketUrl = dataStore.getSocketUrl(brandId);
        SocketState currentState = TaskScheduler.getInstance().getSocketState(socketUrl);
        logger.info("CloseConnectionTask", "Current socket state: " + currentState);
        switch (currentState) {
            case CONNECTING:
            case OPEN:
            case CLOSING:
                // The state listener is registered before disconnect is called, so a state change
                // caused by the disconnect reaches it.
                closeSocket(socketUrl);
                TaskScheduler.getInstance().disconnect(socketUrl);
                break;
            // A socket that is already closed, or in any other state, needs no work, so the task
            // succeeds immediately.
            default:
                listener.onSuccess();
                break;
        }
    }

    @Override
    public String getTaskName() {
        return "CloseConnectionTask";
    }
}
