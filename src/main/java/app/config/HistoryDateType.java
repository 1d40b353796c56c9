package app.config;

/** Which date of a conversation the history day limit is counted from. */
public enum HistoryDateType {
    startConversationDate, endConversationDate
}
