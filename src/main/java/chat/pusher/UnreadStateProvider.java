package chat.pusher;

import java.util.HashMap;
import java.util.Map;

/**
 * The unread counts the pusher last reported: per dialog id. Reset when the app goes to the
 * background or the badge is cleared.
 */
public class UnreadStateProvider {
    public static final UnreadStateProvider companion = new UnreadStateProvider();

    private Map<String, Integer> byDialog;

    synchronized void update(Map<String, Integer> counts) {
        byDialog = counts;
    }

    synchronized Map<String, Integer> getMapping() {
        return byDialog == null ? null : new HashMap<>(byDialog);
    }

    public synchronized void reset() {
        byDialog = null;
    }
}
