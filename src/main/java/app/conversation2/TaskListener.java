/*
 * Receives a BaseTask's outcome: success, an error with event and error, a detailed failure with
 * reason, or a finished flag.
 */
package app.conversation2;

import errors.auth.ErrorKind;
import messaging.ConnectionError;
import messaging.ConnectionEvent;

public interface TaskListener {
    void onSuccess();
    void onFailureDetails(ConnectionEvent event, ConnectionError error, ErrorKind errorReason, Exception exception);
    void onError(ConnectionEvent event, ConnectionError error, Exception exception);
    void onFinished(boolean succeeded);
}
