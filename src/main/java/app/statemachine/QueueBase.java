package app.statemachine;

import app.callback.ActionCallback;
import app.message.Message;
import app.task.Task;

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

    public abstract void post(Message msg);

    public abstract void scheduleTask(Task task);

}
