package app.model;

/**
 * Stored by ordinal and shared with DialogState: the same ordinals filter both tables, and the
 * states above LOCKED are the active ones.
 */
public enum ConversationState {
    CLOSE, LOCKED, OPEN, PENDING, QUEUED, OFFLINE;

    /** Null for an index that names no state, as -1 does for a null state. */
    public static ConversationState fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
