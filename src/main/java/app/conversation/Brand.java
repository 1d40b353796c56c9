/*
 * Holds one brand's connection flags, server time offset, retry and background counters, and the
 * conversations waiting for the first sync. The flags and the offset are volatile, so any thread
 * reads the latest write.
 */
package app.conversation;

import java.util.List;

/**
 * Connection state of one brand, kept by DialogActions.
 */
public class Brand {
    private final String brandId;
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean active;
    private volatile boolean historyUpdated;
    private volatile boolean syncPending;
    private volatile long timeOffset;
    private int retries;
    private int backgroundToken;
    private List<ConversationPayload> conversations;

    public Brand(String brandId) {
        this.brandId = brandId;
    }

    public String getBrandId() {
        return brandId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHistoryUpdated() {
        return historyUpdated;
    }

    public void setHistoryUpdated(boolean historyUpdated) {
        this.historyUpdated = historyUpdated;
    }

    /**
     * True from the start of a session until the first conversation list is synced.
     */
    public boolean isSyncPending() {
        return syncPending;
    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    /**
     * Server clock minus device clock, in ms.
     */
    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public int nextRetry() {
        // Pre-increment, so the first call after a reset returns 1.
        return ++retries;
    }

    public void resetRetries() {
        retries = 0;
    }

    public int nextBackgroundToken() {
        // Tokens start at 1, so 0 from getBackgroundToken means none has been issued.
        return ++backgroundToken;
    }

    public int getBackgroundToken() {
        return backgroundToken;
    }

    /**
     * The conversations of the session's first change notification, kept until synced.
     */
    public synchronized List<ConversationPayload> takeConversations() {
        // Hands the list over once: a second call returns null until setConversations runs again.
        List<ConversationPayload> result = conversations;
        conversations = null;
        return result;
    }

    /**
     * Both list methods lock the Brand itself, the same monitor BrandScopedRunner holds while its
     * work runs.
     */
    public synchronized void setConversations(List<ConversationPayload> conversations) {
        this.conversations = conversations;
    }
}
