/*
 * Wraps another QueueBase so that the controller's SDK setup runs before the wrapped queue starts
 * and its shutdown runs after the queue stops. Posted init callbacks are wrapped in
 * ReconnectCallback and scheduled tasks in SessionEndCallback, and those wrappers read this
 * object's final fields.
 */
package messaging;

import android.content.Context;

import app.callback.ActionCallback;

import completion.CompletionCallback;

import app.sdk.PusherMode;

import startup.InitResultCallback;

import app.statemachine.QueueBase;

class InitCallbacks extends QueueBase {

    final PusherMode          pusherMode;
    final boolean             notifyImmediately;
    final Attribute           params;
    final Context             context;
    final QueueBase           queue;
    final MessagingController messagingController;

    InitCallbacks(MessagingController messagingController, Context context, Attribute params,
                  QueueBase queue, boolean notifyImmediately, PusherMode pusherMode) {
        this.messagingController = messagingController;
        this.context = context;
        this.params = params;
        this.queue = queue;
        this.notifyImmediately = notifyImmediately;
        this.pusherMode = pusherMode;
    }

    @Override
    public ActionCallback getHandler() {
        return queue.getHandler();
    }

    @Override
    public void start() {
        // initSdk creates the controller's managers, so it runs before queue.start to make sure
        // they exist when the queue begins work.
        messagingController.initSdk(context, params);
        queue.start();
    }

    @Override
    public void stop() {
        // The queue stops first, and only then does shutdown clear the managers it may have been
        // using.
        queue.stop();
        messagingController.shutdown();
    }

    @Override
    public void post(InitResultCallback callback) {
        queue.post(new ReconnectCallback(this, callback));
    }

    @Override
    public void scheduleTask(CompletionCallback task) {
        queue.scheduleTask(new SessionEndCallback(this, task));
    }
}
