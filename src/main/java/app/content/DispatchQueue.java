package app.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import errors.codes.ErrorCode;
import logging.Logger;
import threading.IdleCallback;

/**
 * DispatchQueue is a thread that runs a looper and processes messages on a background thread.
 */
public class DispatchQueue extends HandlerThread implements MessageQueue.IdleHandler {

    /**
     * Null until onLooperPrepared runs on the new thread; volatile so other threads see the
     * assignment once ready is released.
     */
    private volatile Handler handler = null;
    /**
     * Released once, after the handler exists; every public method waits on it, so early calls
     * block until the looper is running.
     */
    private CountDownLatch ready = new CountDownLatch(1);

    /**
     * Messages that arrive before a real callback is set go to this no-op and are dropped.
     */
    private MessageCallback callback = new MessageCallback.NoOpCallback();
    private MessageQueue idleQueue;
    private IdleCallback idleCallback;

    public DispatchQueue(String threadName) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, int priority) {
        this(threadName, priority, null);
    }

    public DispatchQueue(String threadName, int priority, IdleCallback idleCallback) {
        super(threadName, priority);
        this.idleCallback = idleCallback;
        // The thread starts inside the constructor, so onLooperPrepared may run before the
        // constructor returns.
        start();
    }

    /**
     * Set the callback that handles the messages of this queue
     * @param callback the callback to be used
     */
    private void setCallback(MessageCallback callback) {
        // Reached only through setCallbackLater, so the write happens on the queue thread, where
        // handleMessage reads this non-volatile field.
        this.callback = callback;
    }

    @Override
    protected void onLooperPrepared() {
        // Registered only when an idle callback was given; otherwise idleQueue stays null and
        // dispose skips removal.
        if(this.idleCallback != null ) {
            idleQueue = Looper.myQueue();
            idleQueue.addIdleHandler(this);
        }
        // The handler is assigned before countDown so no waiter can see it null.
        handler = new MessageHandler(getLooper(), this);
        ready.countDown();
    }

    /**
     * Clear all messages from the queue
     */
    public void clear() {
        // Any exception, including interruption of the wait, is logged and the call has no effect.
        try {
            ready.await();
            // A null token removes every pending runnable and message.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000006, "Handler is not ready", e);
        }
    }

    /**
     * Dispose the queue and stop the thread
     */
    public void dispose() {
        try {
            ready.await();
            if (idleQueue != null) {
                idleQueue.removeIdleHandler(this);
            }
            // Quitting drops pending messages without running them.
            handler.getLooper().quit();
            quit();
            Logger.instance.debug("DispatchQueue", "dispose " + Thread.currentThread().getName());
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000007, "Handler is not ready", e);
        }
    }

    /**
     * Post a runnable to the queue
     * @param runnable the runnable to be posted
     */
    public void post(Runnable runnable) {
        postWithDelay(runnable, 0);
    }

    /**
     * Post a runnable to the queue with a delay
     * @param runnable the runnable to be posted
     * @param delay the delay in milliseconds
     */
    public void postWithDelay(Runnable runnable, long delay) {
        try {
            ready.await();
            handler.postDelayed(runnable, delay);
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000003, "Handler is not ready", e);
        }
    }

    /**
     * Cancel all messages with the same type
     * @param type the type of message to be canceled
     * @return true if a message was canceled, false otherwise
     */
    public boolean cancelMessages(int type) {
        try {
            ready.await();
            // Checked first so the return value says whether anything of this type was pending.
            if (handler.hasMessages(type)) {
                handler.removeMessages(type);
                return true;
            }
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000005, "Handler is not ready", e);
        }
        return false;
    }

    /**
     * Cancel a runnable from the queue
     * @param runnable the runnable to be canceled
     */
    public void cancelRunnable(Runnable runnable) {
        try {
            ready.await();
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000004, "Handler is not ready", e);
        }
    }

    /**
     * Send a message to the queue
     * @param message the message to be sent
     */
    public void sendMessage(Message message) {
        sendMessageWithDelay(message, 0);
    }

    /**
     * Send a message to the queue with a delay
     * @param message the message to be sent
     * @param delay the delay in milliseconds
     */
    public void sendMessageWithDelay(Message message, int delay) {
        try {
            ready.await();
            handler.sendMessageDelayed(message, delay);
        } catch (Exception e) {
            Logger.instance.error("DispatchQueue" + getName(), ErrorCode.ERR_00000002, "Handler is not ready", e);
        }
    }

    /**
     * Set the message callback later, on the queue's thread
     * @param callback the callback to be used
     */
    public void setCallbackLater(MessageCallback callback) {
        // Set the callback on the thread
       post(() -> DispatchQueue.this.setCallback(callback));
    }

    @Override
    public boolean queueIdle() {
        // Returning true keeps this handler registered, so the callback runs each time the queue
        // goes idle.
        if (idleCallback != null) {
            idleCallback.queueIdle();
            return true;
        }
        return false;
    }

    /**
     * Static with a weak owner reference so pending messages do not keep the queue reachable; once
     * it is collected, messages are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DispatchQueue> owner;

        MessageHandler(Looper looper, DispatchQueue owner) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DispatchQueue dq = owner.get();
            if (dq != null ) {
               dq.callback.onMessage(msg);
            }
        }
    }

}
