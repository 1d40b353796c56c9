package app.conversation2;

/**
 * An abstract class expose a callback to {@link Task}s, which require
 * asynchronous callback if succeeded or failed.
 *
 */
public abstract class CallbackTask extends Task {

    /**
     * A handler to receive tasks state information when has completed or failed.
     */
    protected TaskErrorListener callback;

    /**
     * Register a callback listener to get task status.
     *
     * @param callback {@link TaskErrorListener}
     */
    public void setCallback(TaskErrorListener callback) {
        // Subclasses call the callback without a null check, so it must be set before execute.
        this.callback = callback;
    }
}
