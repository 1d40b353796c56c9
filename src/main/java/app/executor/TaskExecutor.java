package app.executor;

/**
 * Executes runnables and scheduled actions.
 */
public interface TaskExecutor {

    void execute(Runnable runnable);

    void remove(Event action);

    boolean isIdle();

    /**
     * Schedules the action to run after the delay and returns a runnable.
     */
    Runnable schedule(Event action, long delay);

    void shutdown();
}
