/*
 * Wraps an init result callback. Errors pass straight through, while success triggers a forced
 * pusher unregistration through sendFileWithCallback, and ReconnectListener relays that result.
 */
package messaging;

import startup.InitResultCallback;

class ReconnectCallback implements InitResultCallback {

    final InitCallbacks     initCallbacks;
    final InitResultCallback callback;

    ReconnectCallback(InitCallbacks initCallbacks, InitResultCallback callback) {
        this.initCallbacks = initCallbacks;
        this.callback = callback;
    }

    @Override
    public void onError(Exception error) {
        callback.onError(error);
    }

    @Override
    public void onSuccess() {
        // With notifyImmediately set, the caller hears of success now and ReconnectListener stays
        // silent; otherwise the caller waits for the unregistration result.
        if (initCallbacks.notifyImmediately) {
            callback.onSuccess();
        }
        initCallbacks.messagingController.sendFileWithCallback(initCallbacks.params.getKey(), initCallbacks.params.getValue(),
                                                               initCallbacks.pusherMode, new ReconnectListener
                                                                       (this), true);
    }
}
