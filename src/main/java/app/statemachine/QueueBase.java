package app.statemachine;

import app.callback.ActionCallback;
import completion.CompletionCallback;
import startup.InitResultCallback;

/**
 * An entity that can be started and stopped, and that accepts messages and tasks.
 */
public abstract class QueueBase {

    /**
     * Subclasses supply this callback; this class never calls it itself.
     */
    public abstract ActionCallback getHandler();

    public abstract void start();

    public abstract void stop();

    public abstract void post(InitResultCallback callback);

    public abstract void scheduleTask(CompletionCallback task);

}
