package app.conversation;

/**
 * What a conversation keeps of its read marks, its response-time deadline and the times of its
 * latest activity, while it is cached.
 */
public class RequestTracker {
    private long readAt = -1;
    private long ttrExpiration = -1;
    private long lastActivity = -1;
    private boolean closed;
    private boolean requestsEnded;

    public void markRead(String conversationId) {
        readAt = System.currentTimeMillis();
    }

    public void markReadByTarget(String targetId) {
        markRead(targetId);
    }

    /** Opens the tracker again for a conversation that is refreshed from the server. */
    public void refresh() {
        closed = false;
        requestsEnded = false;
    }

    public void close() {
        closed = true;
        ttrExpiration = -1;
    }

    public void clear() {
        readAt = -1;
        ttrExpiration = -1;
        lastActivity = -1;
    }

    public void endRequests() {
        requestsEnded = true;
    }

    public void updateTtrLocal(String targetId, long expiration) {
        ttrExpiration = expiration;
    }

    /** Keeps the latest of the given times and returns it. */
    public long recordTimestamps(String conversationId, long last, long markRead, long typingStop, long signalParticipant) {
        lastActivity = Math.max(Math.max(lastActivity, last), Math.max(Math.max(markRead, typingStop), signalParticipant));
        return lastActivity;
    }
}
