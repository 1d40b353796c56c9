package app.timeout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.request.DialogUpdateListener;
import scheduler.TaskScheduler;

/**
 * Publish watchdog: a tracked request that is still tracked after the timeout is handed to the
 * listener, which fails its message unless the server already received it.
 */
public class TimeoutMonitor {
    private static final long TIMEOUT_MS = 30_000;

    public enum EventType {
        PUBLISH
    }

    private final DialogUpdateListener listener;
    private final Map<Integer, String> tracked = new ConcurrentHashMap<>();

    public TimeoutMonitor(DialogUpdateListener listener) {
        this.listener = listener;
    }

    public void track(EventType type, int requestId, String brandId, String dialogId, String eventId) {
        tracked.put(requestId, eventId);
        TaskScheduler.schedule(() -> {
            if (tracked.remove(requestId, eventId)) {
                listener.onSuccess(String.valueOf(requestId), eventId, brandId);
            }
        }, TIMEOUT_MS);
    }

    public void clear() {
        tracked.clear();
    }
}
