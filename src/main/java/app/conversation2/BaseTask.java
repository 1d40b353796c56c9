package app.conversation2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messaging.RequestState;

public abstract class BaseTask extends Task {

    /**
     * Static, so it is shared by every task; clearResults on any instance empties it for all.
     */
    protected static Map<BaseTask, RequestState> taskResults = new ConcurrentHashMap<>();

    /**
     * A handler to receive tasks state information when has completed or failed.
     */
    protected TaskListener listener;

    public TaskListener getListener() {
        return listener;
    }

    public void clearResults() {
        taskResults.clear();
    }

    /**
     * Registers a {@link TaskListener} object to get state of the task.
     *
     * @param listener {@link TaskListener} object.
     * @return {@link Task} object.
     */
    public Task setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    public void notifyCompleted(boolean success) {
        // Does nothing when no listener is set.
        if (listener != null) {
            listener.onFinished(success);
        }
    }

    public abstract String getTaskName();

    /**
     * OpenSocketTask overrides this to return true.
     */
    public boolean isRetained() {
        return false;
    }


}
