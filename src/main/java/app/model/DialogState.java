package app.model;

/** Stored by ordinal; the same order as ConversationState. */
public enum DialogState {
    CLOSE, LOCKED, OPEN, PENDING, QUEUED, OFFLINE;

    public static DialogState fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : null;
    }

    public static DialogState fromValue(ConversationState state) {
        return state == null ? null : valueOf(state.name());
    }
}
