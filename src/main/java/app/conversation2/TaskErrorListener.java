/*
 * Callback for CallbackTask results: success, or failure with operation and cause.
 */
package app.conversation2;

import messaging.ServiceOperation;

public interface TaskErrorListener {
    void onSuccess();
    void onFailure(ServiceOperation errorCode, Throwable exception);
}
