/*
 * Passes the outcome of ReconnectCallback's unregistration to the original init callback, but only
 * when notifyImmediately is false, because otherwise success was already reported.
 */
package messaging;

import core.Callback2;

class ReconnectListener implements Callback2<Void, Exception> {

    final ReconnectCallback callback;

    ReconnectListener(ReconnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Exception error) {
        if (!callback.initCallbacks.notifyImmediately) {
            callback.callback.onError(error);
        }
    }

    @Override
    public void onSuccess(Void value) {
        if (!callback.initCallbacks.notifyImmediately) {
            callback.callback.onSuccess();
        }
    }
}
