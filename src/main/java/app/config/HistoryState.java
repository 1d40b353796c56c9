package app.config;

/** Which conversations the history shows. */
public enum HistoryState {
    ALL, OPEN, CLOSE
}
