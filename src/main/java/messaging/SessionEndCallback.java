/*
 * Turns a scheduled completion task into MessagingController.endSession, which holds the task's
 * callback with the connection manager and flushes pending session state.
 */
package messaging;

import completion.CompletionCallback;

class SessionEndCallback implements CompletionCallback {

    final InitCallbacks      initCallbacks;
    final CompletionCallback callback;

    SessionEndCallback(InitCallbacks initCallbacks, CompletionCallback callback) {
        this.initCallbacks = initCallbacks;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        initCallbacks.messagingController.endSession(callback);
    }
}
